package com.dassault_systemes.vplm.config.utilities;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Builds the where clause of the host filter that goes with a session filter. %filterId% stands
 * for the session filter; the caller puts its input filter id in place.
 */
public class FilterWhereClauseBuilder
{
	/**
	 * Stands for the input filter id of the session filter in a where clause.
	 */
	private static final String FilterId = "%filterId%";

	/**
	 * Builds the where clause of a host filter
	 *
	 * @param context
	 *            the host <code>Context</code> object
	 * @param filterName
	 * @param binaries
	 *            the binaries the effectivity is matched against; null or empty for the session filter
	 * @param atLeastOneStaticMappingExists
	 *            a relationship mapped statically passes through its mapping
	 * @param atLeastOneCompositionMatrixExists
	 *            a relationship must also lie within the composition matrix of the session filter
	 * @param mode
	 * @return the where clause
	 * @throws MatrixException
	 */
	public static String buildFilterWhereClause(Context context, String filterName, List<String> binaries, boolean atLeastOneStaticMappingExists, boolean atLeastOneCompositionMatrixExists, String mode)
	   throws MatrixException
	{
		// Binaries are joined with commas and no spaces: [B1, B2] gives "B1,B2". When there are
		// none, the placeholder is used instead, and the caller replaces it with the input filter
		// id.
		String effectivityArgs = (null != binaries && !binaries.isEmpty()) ? String.join(",", binaries) : FilterId;
		String whereClause = "evaluate[effectivity(" + mode + "," + effectivityArgs + ")] == TRUE";
		// The OR is wrapped before the AND is applied, so the composition matrix term also
		// restricts statically mapped relationships. With mode 150, binaries B1 and B2, and both
		// flags set, the result is "((evaluate[effectivity(150,B1,B2)] == TRUE) ||
		// (evaluate[staticmapping(%filterId%)] == TRUE)) &&
		// (evaluate[compositionmatrix(%filterId%)] == TRUE)".
		if (atLeastOneStaticMappingExists)
		{
			whereClause = "(" + whereClause + ") || (evaluate[staticmapping(" + FilterId + ")] == TRUE)";
		}
		if (atLeastOneCompositionMatrixExists)
		{
			whereClause = "(" + whereClause + ") && (evaluate[compositionmatrix(" + FilterId + ")] == TRUE)";
		}
		return whereClause;
	}
}
