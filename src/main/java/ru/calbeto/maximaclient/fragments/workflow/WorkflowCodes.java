package ru.calbeto.maximaclient.fragments.workflow;

import java.util.Arrays;
import java.util.List;

/**
 * Codes in this list are handled by startActionProcess itself, and isProcessActive reports true for
 * them.
 */
public class WorkflowCodes
{
	// action codes handled by the controller itself
	public static final List<Integer> CODES = Arrays.asList
			(
				2,
				3,
				5,
				7,
				10
			);
}
