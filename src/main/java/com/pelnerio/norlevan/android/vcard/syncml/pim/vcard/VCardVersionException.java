package com.pelnerio.norlevan.android.vcard.syncml.pim.vcard;

/**@ingroup Helper
 * Exception thrown when parsing fails because the parser does not support text
 * format of the specified version.
 *
 */

public class VCardVersionException
	extends VCardException 
{
	/**
	 * Fixed serial version for serialization of this subtype.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class constructor.
	 */
	public VCardVersionException()
	{
		super();
	}

	/**
	 * Class constructor.
	 * @param message the message
	 */
	public VCardVersionException(String message)
	{
		super(message);
	}
	
}
