/*
 * Base class for the response beans. It gives them a map of error entries read from a response's
 * "errors" element, plus lenient converters from text to Date, Integer and Float. A subclass
 * constructor passes collectErrors the same SaxRepresentation it parsed, and getErrorsMap returns
 * the live map, which stays empty when no errors element exists. Each converter returns null
 * instead of throwing when the text is null or cannot be parsed.
 */
package com.veldato.webservice.beans;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateBean 
{
    /**
     * Timestamp pattern with no zone. parse reads from the start and ignores trailing text, so a
     * suffix such as a zone offset is dropped, and the time is read in the JVM default zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final DateFormat dueOnDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Maps a field name to its description; a later error for the same field replaces the earlier
     * one.
     */
    private Map<String, String> errorsMap = new HashMap<String, String>();

    public void collectErrors(SaxRepresentation representation) throws IOException
    {
        Node errors = representation.getNode("errors");
        if(errors == null)
            return;

        NodeList errorsList = errors.getChildNodes();

        if(errorsList == null)
            return;

        for(int i=0; i<errorsList.getLength(); i++)
        {
            Node error = errorsList.item(i);
            // Only children named "error" count; whitespace text nodes and other elements are
            // skipped.
            if(error == null || !error.getNodeName().equalsIgnoreCase("error"))
            {
                continue;
            }
            String content = error.getTextContent();
            // Splits on every hyphen and pairs tokens in order. "title-is required" gives
            // title→"is required", and "a-b-c" gives a→"b" plus c→null.
            StringTokenizer stringTokenizer = new StringTokenizer(content, "-");
            
            while(stringTokenizer.hasMoreTokens())
            {
            	String errorField = stringTokenizer.nextToken();
            	String errorDescription = null;
            	if(stringTokenizer.hasMoreTokens())
                {
                	errorDescription = stringTokenizer.nextToken();
                }
            	errorsMap.put(errorField, errorDescription);
            }
        }
    }

    public Map<String, String> getErrorsMap() {
        return errorsMap;
    }

    /**
     * Any exception from parse is caught, including the NullPointerException for null text, so
     * both unparseable and null text give null.
     */
    protected Date getDateValue(String strValue)
    {
        try
        {
            return dateFormat.parse(strValue);
        }catch(Exception e)
        {
        }

        return null;
    }
    
    protected Date getDueOnDateValue(String strValue)
    {
        try
        {
            return dueOnDateFormat.parse(strValue);
        }catch(Exception e)
        {
        }

        return null;
    }

    /**
     * Example: "12" gives 12, while "12.5", " 12" and null give null.
     */
    protected Integer getInteger(String strValue)
    {
        try
        {
            return Integer.valueOf(strValue);
        }catch(Exception e)
        {
        }

        return null;
    }


    /**
     * Example: "1.5" gives 1.5, and surrounding spaces are trimmed, while "" and null give null.
     */
    protected Float getFloatValue(String strValue)
    {
        try
        {
            return Float.valueOf(strValue);
        }catch(Exception e)
        {
        }

        return null;
    }
}
