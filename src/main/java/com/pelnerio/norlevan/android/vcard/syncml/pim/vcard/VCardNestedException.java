package com.pelnerio.norlevan.android.vcard.syncml.pim.vcard;

/**@ingroup Helper
 * Exception thrown when parsing fails because the parser does not support lists
 * inside the parsed text.
 *
 */

public class VCardNestedException
	extends VCardException 
{
	/**
	 * Fixed serial version for serialization of this subtype.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class constructor.
	 */
	public VCardNestedException()
	{
		super();
	}

	/**
	 * Class constructor.
	 * @param message the message
	 */
	public VCardNestedException(String message)
	{
		super(message);
	}
	
}
