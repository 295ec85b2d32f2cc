/*
 * Maps integer result codes to message text held in a static table that is filled once when the
 * class loads. getErrorMessage looks a code up and appends the code itself in parentheses.
 * TwcaCard returns these constants from its card operations, with 0 for success.
 */
package com.welnotix;

import java.util.Hashtable;

public final class ErrorHandle {

	public static final int RTN_SUCCESS = 0x0000; 
	public static final int TWCA_PCSC_DRIVER_ERROR = 0x2001; 
	public static final int TWCA_READER_DRIVER_ERROR = 0x2002; 
	public static final int TWCA_NO_READER = 0x2003; 
	public static final int TWCA_INVALID_CARD = 0x2004; 
	public static final int TWCA_CLOSE_CARD_ERROR = 0x2005; 
	public static final int TWCA_USER_CANCEL = 0x2006; 
	public static final int TWCA_USER_PIN_NOT_INITIALIZED = 0x2007; 
	public static final int TWCA_USER_PIN_INCORRECT = 0x2008; 
	public static final int TWCA_USER_PIN_LOCKED = 0x2009; 
	public static final int TWCA_MOVECERT_ERROR = 0x200A; 
	public static final int TWCA_VERIFYANPIN_ERROR = 0x200B; 
	public static final int TWCA_SELECTFILE_ERROR = 0x200C; 
	public static final int TWCA_UPDATEREC_ERROR = 0x200D; 
	public static final int TWCA_GENRANDOM_ERROR = 0x200E; 
	public static final int TWCA_TERMAUTH_ERROR = 0x200F; 
	public static final int TWCA_TERMAUTH_KEY_NOT_INITIALIZED = 0x2010; 
	public static final int TWCA_TERMAUTH_VERIIFYFAIL = 0x2011; 
	public static final int TWCA_TERMAUTH_VERIIFY_KEY_LOCK = 0x2012; 
	public static final int TWCA_UNLOCKPIN_ERROR = 0x2013; 
	public static final int TWCA_UNLOCKPIN_NO_SECURITY_ERROR = 0x2014; 
	public static final int TWCA_READREC_ERROR = 0x2015; 
	public static final int TWCA_CLEAR8010_ERROR = 0x2016; 
	public static final int TWCA_CLEAR8010_NO_SECURITY_ERROR = 0x2017; 
	public static final int TWCA_PARA_DATA_ERROR = 0x2018; 
	public static final int TWCA__TERMINAL_AUTHEN_KEYNAME_ERROR = 0x201A; 	
	/**
	 * TWCA_ERROR is not registered in the table, so getErrorMessage(TWCA_ERROR) gives the
	 * undefined-code text followed by (4096).
	 */
	public static final int TWCA_ERROR = 0x1000; 

	/**
	 * Raw Hashtable keyed by boxed Integer; init and getErrorMessage both box the same int, so the
	 * equals-based lookup matches.
	 */
	private static Hashtable ht = new Hashtable();
		
	/**
	 * Runs once at class load, so the table is complete before any getErrorMessage call; a
	 * repeated id passed to init would overwrite the earlier text.
	 */
	static
	{
		init(RTN_SUCCESS,"成功");
		    
		init(TWCA_PCSC_DRIVER_ERROR,"");
		init(TWCA_READER_DRIVER_ERROR,"");
		init(TWCA_NO_READER,"");
		init(TWCA_INVALID_CARD,"");
		init(TWCA_CLOSE_CARD_ERROR,"");
		init(TWCA_USER_CANCEL,"");
		init(TWCA_USER_PIN_NOT_INITIALIZED,"");
		init(TWCA_USER_PIN_INCORRECT,"");
		init(TWCA_USER_PIN_LOCKED,"");
		init(TWCA_MOVECERT_ERROR,"");
		init(TWCA_VERIFYANPIN_ERROR,"");
		init(TWCA_SELECTFILE_ERROR,"");
		init(TWCA_UPDATEREC_ERROR,"");
		init(TWCA_GENRANDOM_ERROR,"");
		init(TWCA_TERMAUTH_ERROR,"");
		init(TWCA_TERMAUTH_KEY_NOT_INITIALIZED,"");
		init(TWCA_TERMAUTH_VERIIFYFAIL,"");
		init(TWCA_TERMAUTH_VERIIFY_KEY_LOCK,"");
		init(TWCA_UNLOCKPIN_ERROR,"");
		init(TWCA_UNLOCKPIN_NO_SECURITY_ERROR,"");
		init(TWCA_READREC_ERROR,"");
		init(TWCA_CLEAR8010_ERROR,"");
		init(TWCA_CLEAR8010_NO_SECURITY_ERROR,"");
		init(TWCA_PARA_DATA_ERROR,"");
		init(TWCA__TERMINAL_AUTHEN_KEYNAME_ERROR,""); 
	}
	
	private static void init(int id,String message)
	{
		ht.put(id,message);
	} 

	/**
	 * The code is appended in decimal, not hex: TWCA_USER_PIN_INCORRECT (0x2008) gives its
	 * registered text followed by (8200).
	 */
	public static String getErrorMessage(int id)
	{
		// This default text is kept for any id not in the table.
		String ret = "錯誤碼未定義";
		Integer i = id;
		
		if (ht.containsKey(i))
			ret = (String)ht.get(i);

		ret = ret + "(";
		ret = ret+ id;
		ret = ret + ")";

		return ret;
	} 
}
