/*
 * Builds a person record from an XML reply, either from a whole representation whose person
 * element is found first or from a node already in hand. Both paths go through parsePerson, which
 * copies the text of the id, username, first-name and last-name children into the fields. The
 * representation path then calls collectErrors on the same parsed document. getDisplayName derives
 * a short name from those fields.
 */
package com.veldato.webservice.beans;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents a Person.
 */
public class PersonBean extends TemplateBean
{
	String id;
	String username;
	String firstName;
	String lastName;

	public PersonBean()
	{
	}
	
	public PersonBean(Representation representation) throws IOException
    {
        SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
        Node person = saxRepresentation.getNode("person");
        parsePerson(person);
        collectErrors(saxRepresentation);
    }
	
	public PersonBean(Node person)
	{
		parsePerson(person);
	}
	
	private void parsePerson(Node person)
	{
		if(person != null)
		{
			NodeList personProperties = person.getChildNodes();

			int i, length;
			Node property;

			if (personProperties != null)
			{
				length = personProperties.getLength();

				for (i=0; i<length; i++)
				{
					property = personProperties.item(i);

					// Whitespace text nodes between elements are named #text and match none of the
					// names below. A repeated element overwrites the earlier value.
					if( property != null && property.getNodeName() != null && property.getTextContent() != null )
					{
						if (property.getNodeName().equalsIgnoreCase("id"))
						{
							id = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("username"))
						{
							username = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("first-name"))
						{
							firstName = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("last-name"))
						{
							lastName = property.getTextContent();
						}
					}
				}
			}
		}
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getFirstName()
	{
		return firstName;
	}
	
	public String getLastName()
	{
		return lastName;
	}
	
	/**
	 * Falls back to username, which stays null if none was parsed. Example: first name "Ana" and
	 * last name "Lopez" give "Ana L."; a blank last name gives just "Ana".
	 */
	public String getDisplayName()
	{
		String displayName = username;
		if(StringUtils.isNotBlank(firstName))
		{
			if(StringUtils.isNotBlank(lastName))
			{
				displayName = firstName + " " +lastName.substring(0,1) + ".";
			}
			else
			{
				displayName = firstName;
			}
		}
		return displayName;
	}
	
}
