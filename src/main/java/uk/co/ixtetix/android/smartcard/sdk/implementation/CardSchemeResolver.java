/*
 * Picks a scheme key for a card by testing each configured entry against the card's data. For each
 * entry, resolve reads a property from the card's XML text block and checks it against that
 * entry's regex, using extractTagValue to pull out the property text. The first entry that
 * matches, in the map's iteration order, wins.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import java.util.Map;
import java.util.regex.Pattern;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class CardSchemeResolver
{
	Map<String, String> schemes;
	CardData cardData;

	public CardSchemeResolver(Map<String, String> schemes, CardData cardData)
	{
		this.schemes = schemes;
		this.cardData = cardData;
	}

	/**
	 * Returns the text between "<key>" and the next "</>" after it. For example, "<name>abc</>"
	 * with key "name" gives tag length 6, valueBegin 6, valueEnd 9, and the result "abc". A
	 * missing tag yields "", while a missing end tag makes indexOf return -1, so substring throws
	 * and null is returned.
	 */
	private static String extractTagValue(String xmlString, String key)
	{
		String result = null;

		try
		{
			String tag = "<" + key + ">";

			if (xmlString.contains(tag))
			{
				int valueBegin = xmlString.indexOf(tag) + tag.length();
				String endTag = "</>";
				int valueEnd = xmlString.indexOf(endTag, valueBegin);
				result = xmlString.substring(valueBegin, valueEnd);
			}
			else
			{
				result = "";
			}

		}
		catch (Exception ignored)
		{
			// Result returned as null
		}

		return result;
	}

	/**
	 * Returns null when there are no schemes or no entry matches.
	 */
	public String resolve()
	{
		if (schemes == null || schemes.size() == 0)
		{
			return null;
		}
		else
		{

			for (Map.Entry<String, String> scheme : schemes.entrySet())
			{
				Timber.tag("ReaMa").d( String.format("Resolver check against scheme [%s]", scheme.getKey()));

				ATRResolverValues resolverValues = ATRResolverValues.create(scheme.getValue());

				if (resolverValues == null)
				{
					continue;
				}

				CardDataBlock block = cardData.scheme.getDataBlock(resolverValues.blockIndex);

				if (block == null)
				{
					continue;
				}

				if (!block.type.equals("text/sml"))
				{
					continue;
				}

				String xml = ByteUtils.byteArrayToString(block.data);
				String property = extractTagValue(xml, resolverValues.propertyName);

				// A "" property (tag absent) still reaches the regex, so a pattern that accepts
				// empty text can match.
				if (property != null)
				{
					// Pattern.matches needs the whole property to match, not just part of it.
					if (Pattern.matches(resolverValues.propertyRegex, property))
					{
						return scheme.getKey();
					}
				}
			}

			return null;

		}
	}
}
