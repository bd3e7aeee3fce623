package de.teldatix.android.eyeguidecf.util;

import de.teldatix.android.eyeguidecf.AppLog;

/**
 * Levenshtein distance, extended by transpositions of adjacent characters.
 */
public final class LevenshteinDistance
{
	// Returns the Levenshtein distance between the given Strings.
	public static int levenshteinDistance(String src, String dest)
	{
		// Table of (src.length + 1) x (dest.length + 1) ints; memory grows with the product of the
		// lengths.
		int d[][] = new int[src.length() + 1][dest.length() + 1];
		final char[] src_c = src.toCharArray();
		final char[] dest_c = dest.toCharArray();

		if (d == null)
		{
			AppLog.log("src.length() = " + src.length() + " dest.length() = " + dest.length());

			if (src.length() < 100 && dest.length() < 100)
			{
				AppLog.log("src = '" + src + "' dest = '" + dest + "'");
			}
		}

		// distance of each src prefix to the empty string
		for (int i = 0; i <= src_c.length; i++)
		{
			d[i][0] = i;
		}

		// distance of each dest prefix to the empty string
		for (int j = 0; j <= dest_c.length; j++)
		{
			d[0][j] = j;
		}

		for (int i = 1; i <= src_c.length; i++)
		{
			for (int j = 1; j <= dest_c.length; j++)
			{
				// Example: "ab" to "ba" gives 2 by substitutions alone, but the swap check below
				// lowers it to 1.
				final int cost = ((src_c[i - 1] == dest_c[j - 1]) ? 0 : 1);

				d[i][j] = Math.min(
					d[i - 1][j] + 1, 
					Math.min(
						d[i][j - 1] + 1, 
						d[i - 1][j - 1] + cost 
					)
				);

				// transposition of two adjacent characters
				if (i > 1 && j > 1 && src_c[i - 1] == dest_c[j - 2])
				{
					if (src_c[i - 2] == dest_c[j - 1])
					{
						// cost of transposition assumed to be same as substitution
						d[i][j] = Math.min(d[i][j],  d[i - 2][j - 2] + cost);
					}
				}
			}
		}

		// The bottom-right cell holds the distance of the full strings; two empty strings give 0.
		return d[src_c.length][dest_c.length];
	}
}
