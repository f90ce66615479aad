package ZentaRa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads single values out of small XML fragments, such as the value of an XMLAnnotation.
 */
public class MiniXMLParser {

    /**
     * Returns the text inside the first element named tag, whose start tag may carry attributes,
     * or null when there is none.
     */
    public String GetValue(String xml, String tag){
	Matcher m=Pattern.compile("<"+Pattern.quote(tag)+"(\\s[^>]*)?>(.*?)</"+Pattern.quote(tag)+"\\s*>", Pattern.DOTALL).matcher(xml);
	if (m.find())
	    return m.group(2);
	return null;
    }
}
