package uk.co.ixtetix.android.smartcard.sdk.implementation;

import com.google.gson.Gson;

/**
 * A scheme's resolver rule: the "text/sml" data block to look in, the property (tag) to read from
 * it and the regular expression the whole value must match. The scheme holds it as JSON, e.g.
 * {"blockIndex":0,"propertyName":"RegNo","propertyRegex":"^9\\d+$"}.
 */
public class ATRResolverValues
{
	public int blockIndex;
	public String propertyName;
	public String propertyRegex;

	/**
	 * Returns null when the resolver is not such a rule.
	 */
	public static ATRResolverValues create(String resolver)
	{
		try
		{
			ATRResolverValues values = new Gson().fromJson(resolver, ATRResolverValues.class);
			if (values == null || values.propertyName == null || values.propertyRegex == null)
			{
				return null;
			}
			return values;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
