package com.pelnerio.norlevan.android.vcard.syncml.pim.vcard;

/**@ingroup Helper
 * Exception thrown when parsing fails.
 *
 */

public class VCardException 
	extends Exception 
{
	/**
	 * Kept fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class constructor.
	 */
	public VCardException()
	{
		super();
	}

	/**
	 * Class constructor.
	 * @param message the message
	 */
	public VCardException(String message)
	{
		super(message);
	}

	
}
