/*
 * Stand-in for the host IDE's pattern filter, which is not published: the platform's PatternFilter,
 * matching an element's label against the filter text.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.ui.dialogs.PatternFilter;

public class ExtendedPatternFilter extends PatternFilter {
}
