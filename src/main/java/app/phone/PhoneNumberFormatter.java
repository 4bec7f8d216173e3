package app.phone;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import java.util.Locale;

/**
 * Inserts dashes into phone numbers for NANP or Japanese layouts, editing the text in place.
 */
public abstract class PhoneNumberFormatter
{
    // Apparently includes Canada
    private static final String[] NANP_COUNTRIES = new String [] {
            "US", "CA", "AS", "AI", "AG", "BS", "BB", "BM", "VG",
            "KY", "DM", "DO", "GD", "GU", "JM", "PR", "MS", "MP",
            "KN", "LC", "VC", "TT", "TC", "VI"
    };


    public static void formatJapanese(Editable text)
    {
        JapaneseNumberFormatter.format(text);
        return;
    }


    /**
     * Basic NANP formatting. Inserts dashes like 416-555-1212
     */
    public static void formatNanp(Editable text)
    {         
        final int ENTERING_LOCAL = 1;
        final int INSIDE_PLUS = 2;
        final int AFTER_ONE = 3;
        final int NO_LOOP = 4;
        
        int len = text.length();

        // Don't try to format very long strings
        if (len > 15)
            return;

        // Snapshot taken before dashes are stripped, so every bail-out restores exactly what the
        // caller passed.
        CharSequence _bak = text.subSequence(0, len);   // Current string
        int id = 0;
        // Existing dashes are removed first so the recorded indexes refer to the bare digits.
        while (id < text.length()) {
        	char c1 = text.charAt(id); 
        	
        	if (c1 == '-') {
        		text.delete(id, id+1);
        		id--;   // Need to go back because we deleted one char in the current loop
        	} 
        	id++;
        }
       
        int oldlen = text.length();                 // Old string length
        int digCount = 0;                           // Digit counter
        int state = ENTERING_LOCAL;
        // Holds at most three insert positions: after a leading 1, and before the fourth and
        // seventh local digits.
        int foo[] = new int[3];
        int tailLen = 0;                          
        int i = 0;
               
    	while (i < oldlen) { 
    	    char c = text.charAt(i);
    	    
    	    switch (c) {
    	    
    	    case '1':
    	        // A 1 that comes first or straight after a leading + is the country code and is
    	        // not counted as a local digit.
    	        if (digCount == 0 || state == INSIDE_PLUS) {
    	            state = AFTER_ONE;
    	            break;
    	        }
    	        // Fall through
    	        
    	    case '2':
    	    case '3':
    	    case '4':
    	    case '5':
    	    case '6':
    	    case '7':
    	    case '8':
    	    case '9':
    	    case '0':
    	        // A + followed by anything but 1 restores the original text.
    	        if (state == INSIDE_PLUS) {
    	            text.replace(0, oldlen, _bak);
    	            return;
    	        }

    	        if (state == AFTER_ONE) {
    	        	foo[tailLen] = i;
    	        	tailLen++;
    	        } 
    	        else
    	        	// State is either ENTERING_LOCAL or NO_LOOP
    	        		if (state != NO_LOOP && (digCount == 3 || digCount == 6)) {
    	        			foo[tailLen] = i; 
	        		        tailLen++;
    	               } 
    	        digCount++;
    	        state = ENTERING_LOCAL;   
    	        break;
    	    
    	    case '-':
    	        state = NO_LOOP;
    	        break;
    	    
    	    // A + is accepted only as the first character; elsewhere it falls into the bail-out.
    	    case '+':
    	        if (i==0) {
    	            state= INSIDE_PLUS;
    	            break;
    	        }
    	        // Fall through, not handling anything that doesn't start with +
    	                
    	    default:
    	        // Bail out if something weird happens
    	        text.replace(0, oldlen, _bak);
    	        return;
    	    }

    	    i++;
    	}      	             

    	// Seven digits form a local number, so the last recorded position is dropped: 5551212
    	// records 3 and 6 but becomes 555-1212.
    	if (digCount == 7)
            tailLen--;
    	
        /*
         * This loop uses the indexes in foo[] to set dashes.
         */
        
        int off = 0;  
        i = 0;
        
        while (i < tailLen) {
        	// Each insertion shifts later characters right by one, so off adds the count of dashes
        	// already placed.
        	int oo = foo[i] + off;
        	 text.replace(oo, oo, "-");
             off++; 
        	i++;
        }
        
        int z = text.length();
        while (z > 0 && text.charAt(z-1) == '-') {
            text.delete(z-1, z);
            z--;
        }
        return;
    }

    /**
     * format a number string with a "-" for the region of the default locale
     */
    public static String format(String input)
    {
        SpannableStringBuilder e = new SpannableStringBuilder(input);
        formatForRegion(e, regionOf(Locale.getDefault()));
        return e.toString();
    }

    /**
     * Returns the region constant of the locale: 1 for NANP countries, 2 for Japan, else 0.
     */
    public static int regionOf(Locale locale)
    {
        String country = locale.getCountry();
        // Country codes are compared exactly against Locale.getCountry().
        for (int i = NANP_COUNTRIES.length; --i >= 0;) {
            if (NANP_COUNTRIES[i].equals(country))
                return 1;
        }
        // Locale.equals compares language as well as country, so only ja_JP counts as Japan.
        if (locale.equals(Locale.JAPAN)) {
        	return 2;
        } 
        return 0;
    }

    /**
     * Try to guess where this phone request is intended for based on the number format and then
     * reformat with a "-".  Fails safe without reformatting anything apparently illegal.
     */
    public static void formatForRegion(Editable num, int country)
    {
   
        // Maybe add some other rules here for non-NA countries?
        if (num.length() > 2 && num.charAt(0) == '+') {
            if (num.charAt(1) == '1')
                country = 1;
            else
            if (num.length() >= 3) {
                if (num.charAt(1) == '8' && num.charAt(2) == '1')
                    country = 2;
                else
                    return;     // What country is this anyway?  We don't know
            } else
                return;
        }

        switch (country) {
        // Region constants match regionOf; 0 leaves the text unchanged.
        case 0:
            return;

        case 1:
            formatNanp(num);
            break;
            
        case 2:
            formatJapanese(num);
            break;

        }
    }
}
