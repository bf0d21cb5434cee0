/*
 * Holds one set of Spades table rules as public fields, with defaults, a copy constructor, two
 * binary encodings and helpers that compare or describe rule sets. The compact byte form
 * (toBytes/readFromBytes) packs 19 bytes with flags stored as 0 for true. The stream form
 * (writeTo/readFrom) uses ints and booleans and is read back according to SaveManager.saveVersion.
 * compareRules ranks two sets by how far they stand from SaveManager.options, and showDifferences
 * writes into a TextView the values of this set that differ from another.
 */
package app.game;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.karmangames.spades.R;
import com.karmangames.spades.utils.TextFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field added here also needs handling in the copy constructor and in each read/write pair, with
 * the same order on both sides, or copies and saved data will not carry it.
 */
public class CardSettings {
    /**
     * Stored as a signed short in the byte form, so only values in -32768..32767 come back
     * unchanged from toBytes; the stream form keeps the full int.
     */
    public int      finalScore;

	/**
	 * Holds a game mode spinner position from RulesFragment; the constants below name 0, 2 and 3,
	 * and RulesFragment also gives 1 its own hint.
	 */
	public  int  gameMode;
    public int      topTrumps;
    
    /**
     * Nil is always allowed outside normal mode, whatever nilEnabled says: gameMode 3 with
     * nilEnabled false still returns true.
     */
    public boolean allowsNil()  { return nilEnabled  ||  gameMode != MODE_NORMAL; }
    
    /**
     * These values double as indices into the game_modes string array and as positions of the game
     * mode spinner.
     */
    public  static final int  MODE_NORMAL = 0;
    public  static final int  MODE_MIRRORS = 2;
    public  static final int  MODE_WHIZ = 3;
    
    // The value farther from the pivot ranks higher; on equal distance the larger value does.
    public int compareFromPivot( int a, int b, int pivot )
    {
        // Never returns 0, since equal inputs give 1; compareRules calls it only for differing
        // values. With pivot 2: a=0, b=3 gives distances 2 and 1, so 1; a=1, b=3 ties at distance
        // 1 and the smaller a gives -1.
        int adiff = Math.abs( a - pivot );
        int bdiff = Math.abs( b - pivot );
        if ( adiff >= bdiff )
        {
            if ( Math.abs( a - pivot ) != Math.abs( b - pivot ) ||  a >= b )
                return 1;
            else
                return -1;
        }
        else
            return -1;
    }
    
    /**
     * Checks game mode, then top trumps, then bags option, then whether nil is allowed; the first
     * difference decides and every other field is ignored, so 0 means only these four match. A
     * positive result means this set is the one farther from SaveManager.options: with
     * options.gameMode 0, modes 3 versus 2 give 1.
     */
    public int compareRules( CardSettings y )
    {
    	int     fa, fb;

        if ( gameMode != y.gameMode )
           return compareFromPivot( gameMode, y.gameMode, SaveManager.options.gameMode );
    
    	fa = topTrumps;
        fb = y.topTrumps;
        if ( fa != fb )
           return compareFromPivot( fa, fb, SaveManager.options.topTrumps );
 
        fa = bagsOption;
        fb = y.bagsOption;
        if ( fa != fb )
           return compareFromPivot( fa, fb, SaveManager.options.bagsOption );

        // The two allowsNil values differ here, so exactly one of them matches the options; this
        // set gets 1 when it is the one that does not.
        if ( allowsNil() != y.allowsNil() )
        	return allowsNil() != SaveManager.options.allowsNil() ? 1 : -1;
        
        return 0;
    }
    
    /**
     * Reads the 19-byte layout of toBytes in the same order, turning each flag byte of 0 into
     * true. A shorter array ends in an EOFException that is swallowed, leaving the fields read so
     * far updated and the rest unchanged. takeTheRest and opponentsLevel are not part of this
     * layout.
     */
    public void  readFromBytes( byte[] bytes )
    {
    	DataInputStream      dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
    	
    	try {
    		finalScore = dis.readShort();
    		gameMode = dis.readByte();
    		topTrumps = dis.readByte();
    		cardsPassed = dis.readByte();
    		cardsPassedOnBlindNil = dis.readByte();
    		leadingSpades = dis.readByte();
    		bagsOption = dis.readByte();
    		nilScore = dis.readByte();
    		blindNilBets = dis.readByte();
    		bagsLimit = dis.readByte();
    		// The byte read here is what toBytes wrote from allowsNil(), so a set in any mode
    		// other than normal reads back with nilEnabled true.
    		nilEnabled = dis.readByte() == 0;
    		tenFor200 = dis.readByte() == 0;
    		minimumBid = dis.readByte() == 0;
    		nilBidAdjustsPartnersBid = dis.readByte() == 0;
    		nilTricksCount = dis.readByte() == 0;
    		adjustBidAfterPassing = dis.readByte() == 0;
    		allowBagsOverflow = dis.readByte() == 0;
    		spadesBreakable = dis.readByte() == 0;
    		
    	}
    	catch ( IOException e ) {
    	}
    }
    
    /**
     * Writes a 2-byte final score and then 17 single bytes in the order readFromBytes expects;
     * writeByte keeps only the low 8 bits of each int. ByteArrayOutputStream writes do not throw,
     * so the empty catch only satisfies the checked exception.
     */
    public byte[]  toBytes()
    {
    	ByteArrayOutputStream    bos = new ByteArrayOutputStream();
    	DataOutputStream         dos = new DataOutputStream( bos );
    	
    	try {
    		dos.writeShort( finalScore );
            dos.writeByte( gameMode );
            dos.writeByte( topTrumps );
            dos.writeByte( cardsPassed );
            dos.writeByte( cardsPassedOnBlindNil );
            dos.writeByte( leadingSpades );
            dos.writeByte( bagsOption );
            dos.writeByte( nilScore );
            dos.writeByte( blindNilBets );
            dos.writeByte( bagsLimit );
            // Flags are inverted into bytes: true becomes 0 and false becomes 1.
            dos.writeByte( allowsNil() ? 0 : 1 );
            dos.writeByte( tenFor200 ? 0 : 1 );
            dos.writeByte( minimumBid ? 0 : 1 );
            dos.writeByte( nilBidAdjustsPartnersBid ? 0 : 1 );
            dos.writeByte( nilTricksCount ? 0 : 1 );
            dos.writeByte( adjustBidAfterPassing ? 0 : 1 );
            dos.writeByte( allowBagsOverflow ? 0 : 1 );
            dos.writeByte( spadesBreakable ? 0 : 1 );
		} catch ( IOException e ) { }
    	
    	return bos.toByteArray();
    }
    
    public boolean isLocked()
    {
    	return false;
    }

    /**
     * Reads the layout of writeTo, skipping fields that SaveManager.saveVersion says older saves
     * lack; saveVersion must be set before this call. Skipped fields keep their current values,
     * such as the constructor defaults, and spadesBreakable is not part of this layout.
     */
    public void readFrom( DataInputStream dis )
    	throws IOException
    {
    		finalScore = dis.readInt();
    		gameMode = dis.readInt();
    		topTrumps = dis.readInt();
    		cardsPassed = dis.readInt();
    		cardsPassedOnBlindNil = dis.readInt();
    		leadingSpades = dis.readInt();
    		bagsOption = dis.readInt();
    		nilScore = dis.readInt();
    		blindNilBets = dis.readInt();
    		
    		nilEnabled = dis.readBoolean();
    		tenFor200 = dis.readBoolean();
    		minimumBid = dis.readBoolean();
    		
    		// Saves before version 32 lack this flag and adjustBidAfterPassing, so both keep their
    		// current values.
    		if ( SaveManager.saveVersion >= 32 )
    			nilBidAdjustsPartnersBid = dis.readBoolean();
    		
    		nilTricksCount = dis.readBoolean();
    		
    		if ( SaveManager.saveVersion >= 32 )
    	  		adjustBidAfterPassing = dis.readBoolean();

    		// From version 36 the overflow flag and the bags limit follow; for saves up to version
    		// 38 the limit is read to keep the stream aligned and then forced to 5.
    		if ( SaveManager.saveVersion >= 36 )
    		{
    			allowBagsOverflow = dis.readBoolean();
    	   		bagsLimit = dis.readInt();

	    		if ( SaveManager.saveVersion <= 38 )
	    			bagsLimit = 5;
    		}

    		// Version 89 added the last two values that writeTo emits.
    		if ( SaveManager.saveVersion >= 89 )
    		{
    			takeTheRest = dis.readBoolean();
    			opponentsLevel = dis.readInt();
    		}
    }
    
    public boolean isValid()
    {
        return true;
    }
    
    /**
     * Always writes the newest layout, which readFrom consumes in full only when saveVersion is at
     * least 89.
     */
    public void  writeTo( DataOutputStream dos )
        throws IOException
    {
    		dos.writeInt( finalScore );
            dos.writeInt( gameMode );
            dos.writeInt( topTrumps );
            dos.writeInt( cardsPassed );
            dos.writeInt( cardsPassedOnBlindNil );
            dos.writeInt( leadingSpades );
            dos.writeInt( bagsOption );
            dos.writeInt( nilScore );
            dos.writeInt( blindNilBets );
            dos.writeBoolean( nilEnabled );
            dos.writeBoolean( tenFor200 );
            dos.writeBoolean( minimumBid );
            dos.writeBoolean( nilBidAdjustsPartnersBid );
            dos.writeBoolean( nilTricksCount );
            dos.writeBoolean( adjustBidAfterPassing );
            dos.writeBoolean( allowBagsOverflow );
            dos.writeInt( bagsLimit );
            dos.writeBoolean( takeTheRest );
            dos.writeInt( opponentsLevel );
    }
    
    /**
     * Maps bagsOption 0 to -100, 1 to -110, and 2, 3, 5 or any other value to 0; RulesFragment
     * hides its bags hint when this is 0.
     */
    public int getBagsPenalty()
    {
    	switch( bagsOption )
    	{
    	case 0:
    		return -100;
       	case 1:
    		return -110;
    	case 2:
    	case 3:
    	case 5:
    		return 0;
    	}
    	
    	return 0;
    }
    
    /**
     * Maps bagsOption 0, 1 and 5 to 1, 2 to -10, 3 to -1 and any other value to 0.
     */
    public int getBagsModifier()
    {
    	switch( bagsOption )
    	{
    	case 0:
    	case 1:
    		return 1;
       	case 2:
    		return -10;
    	case 3:
    		return -1;
    	case 5:
    		return 1;
    	}
    	
    	return 0;
    }
    
    public int      	nilScore;
    
    public  int        leadingSpades;
    public  int      cardsPassed;
    public  int      cardsPassedOnBlindNil;
    /**
     * allowBagsOverflow and bagsLimit are set by initDefaults but not by reset.
     */
    public  boolean  allowBagsOverflow;
    public  int      bagsOption;
    public  int      bagsLimit;
    public  int      blindNilBets;
    
    /**
     * In toBytes these flags become bytes with 0 for true; in the stream form they are written as
     * standard booleans.
     */
    public  boolean  nilEnabled;
    public  boolean  tenFor200;
    public  boolean  minimumBid;
    public  boolean  nilBidAdjustsPartnersBid;
    public  boolean  nilTricksCount;
    public  boolean  adjustBidAfterPassing;
    public  boolean  spadesBreakable;
    public  boolean  takeTheRest;
    public  int      opponentsLevel;
    
    /**
     * Leaves bagsLimit, allowBagsOverflow, takeTheRest and opponentsLevel untouched, so "default
     * rules" keeps them. initDefaults sets those as well.
     */
    public void  reset()
    {
        // 500 and the nilScore of 100 below are both entries in RulesFragment's option lists, so
        // its spinners can select them directly.
        finalScore = 500;
        gameMode = MODE_NORMAL;
        
        topTrumps = 0;
        cardsPassed = 0;
        cardsPassedOnBlindNil = 0;
        leadingSpades = 0;
        bagsOption = 0;        
        nilScore = 100;
        blindNilBets = 0;
        
        nilEnabled = true;
        tenFor200 = false;
        minimumBid = false;
        nilBidAdjustsPartnersBid = false;
        nilTricksCount = true;
        adjustBidAfterPassing = false;        
        spadesBreakable = true;
    }
    
    /**
     * Used by the no-argument constructor, so a new object starts with reset's values plus
     * bagsLimit 5, overflow allowed, takeTheRest off and opponentsLevel 3.
     */
    public void  initDefaults()
    {
        reset();
        
        bagsLimit = 5;        
        allowBagsOverflow = true;
        takeTheRest = false;
        opponentsLevel = 3;
    }
    
    public CardSettings()
    {
    	initDefaults();
    }
    
    /**
     * Copies all 20 fields one by one, so a field added later has to be listed here too.
     */
    public CardSettings( CardSettings y )
    {
        finalScore = y.finalScore;
        gameMode = y.gameMode;
        topTrumps = y.topTrumps;
        cardsPassed = y.cardsPassed;
        cardsPassedOnBlindNil = y.cardsPassedOnBlindNil;
        leadingSpades = y.leadingSpades;
        bagsOption = y.bagsOption;
        nilScore = y.nilScore;
        blindNilBets = y.blindNilBets;
        bagsLimit = y.bagsLimit;
        
        nilEnabled = y.nilEnabled;
        tenFor200 = y.tenFor200;
        minimumBid = y.minimumBid;
        nilBidAdjustsPartnersBid = y.nilBidAdjustsPartnersBid;
        nilTricksCount = y.nilTricksCount;
        adjustBidAfterPassing = y.adjustBidAfterPassing;
        allowBagsOverflow = y.allowBagsOverflow;
        spadesBreakable = y.spadesBreakable;
        takeTheRest = y.takeTheRest;
        opponentsLevel = y.opponentsLevel;
    }
    
    /**
     * Each value is looked up in a string array by the field itself, so every such field must lie
     * within its array. The on_off entries are indexed 0 for true and 1 for false.
     */
    public void showDifferences( View rootView, Resources res, CardSettings y )
    {
    	String      differences = "";
    	
    	if ( leadingSpades != y.leadingSpades )
    		differences += "\n" + res.getString( R.string.LeadingSpades ) + ": " + res.getStringArray( R.array.spades_lead )[ leadingSpades ];
    	if ( finalScore != y.finalScore )
    		differences += "\n" + res.getString( R.string.FinalScore ) + ": " + finalScore;
    	if ( bagsOption != y.bagsOption )
    		differences += "\n" + res.getString( R.string.BagsScoring ) + ": " + res.getStringArray( R.array.bags_options )[ bagsOption ];
    	if ( tenFor200 != y.tenFor200 )
    		differences += "\n" + res.getString( R.string.TenFor200 ) + ": " + res.getStringArray( R.array.on_off )[ !tenFor200 ? 1 : 0 ];
    	if ( minimumBid != y.minimumBid )
    		differences += "\n" + res.getString( R.string.MinimumBid ) + ": " + res.getStringArray( R.array.on_off )[ !minimumBid ? 1 : 0 ];
    	// The partner-bid flag is listed only when both minimum bid and nil are in force in this
    	// set.
    	if ( minimumBid  &&  allowsNil()  &&  nilBidAdjustsPartnersBid != y.nilBidAdjustsPartnersBid )
    		differences += "\n" + res.getString( R.string.NilBidAdjustsPartnersBid ) + ": " + res.getStringArray( R.array.on_off )[ !nilBidAdjustsPartnersBid ? 1 : 0 ];
    	if ( allowsNil() != y.allowsNil() )
    		differences += "\n" + res.getString( R.string.Nil ) + ": " + res.getStringArray( R.array.on_off )[ !allowsNil() ? 1 : 0 ];
    	// Nil sub-settings are listed only when this set allows nil; when y does not allow nil,
    	// each of them is listed even if the raw values match.
    	if ( allowsNil() )
    	{
    		if ( nilScore != y.nilScore  ||  !y.allowsNil() )
    			differences += "\n" + res.getString( R.string.NilScore ) + ": " + nilScore;
    		
    		if ( nilTricksCount != y.nilTricksCount  ||  !y.allowsNil() )
    			differences += "\n" + res.getString( R.string.NilTricksCount ) + ": " + res.getStringArray( R.array.on_off )[ !nilTricksCount ? 1 : 0 ];

    		if ( cardsPassed != y.cardsPassed  ||  !y.allowsNil() )
    			differences += "\n" + res.getString( R.string.CardsPassed ) + ": " + cardsPassed;
    		if ( blindNilBets != y.blindNilBets  ||  !y.allowsNil() )
    			differences += "\n" + res.getString( R.string.BlindNilBets ) + ": " + res.getStringArray( R.array.blind_nil_options )[ blindNilBets ]; 
    		// The blind nil pass count is listed only when blind nil is on here and either the
    		// count differs or y has blind nil or nil switched off.
    		if ( blindNilBets != 0  &&  ( cardsPassedOnBlindNil != y.cardsPassedOnBlindNil  ||  y.blindNilBets == 0  ||  !y.allowsNil() ) )
    			differences += "\n" + res.getString( R.string.CardsPassedOnBlindNil ) + ": " + cardsPassedOnBlindNil;
    		// && binds tighter than ||, so this means cards passed on nil, or blind nil on with
    		// cards passed on it; the same test is then applied to y.
    		if ( cardsPassed > 0  ||  blindNilBets != 0  &&  cardsPassedOnBlindNil > 0 )
	    		if ( adjustBidAfterPassing != y.adjustBidAfterPassing  ||  !y.allowsNil() ||  !( y.cardsPassed > 0  ||  y.blindNilBets != 0  &&  y.cardsPassedOnBlindNil > 0 ) )
	    			differences += "\n" + res.getString( R.string.AdjustBidAfterPassing ) + ": " + res.getStringArray( R.array.on_off )[ !adjustBidAfterPassing ? 1 : 0 ];
    	}
    	    	
    	// Formatting runs before the top trumps and game mode lines are prepended, so those two
    	// lines skip TextFormatter and come first, with game mode on top.
    	differences = TextFormatter.format( differences );
        
		if ( topTrumps != y.topTrumps )
			differences = "\n" + res.getString( R.string.TopTrumps ) + ": " + res.getStringArray( R.array.trumps_modes )[ topTrumps ] + differences;
	    
		if ( gameMode != y.gameMode )
			differences = "\n" + res.getString( R.string.GameMode ) + ": " + res.getStringArray( R.array.game_modes )[ gameMode ] + differences;

		// An empty list means all compared rules match; otherwise the header precedes the list,
		// which already starts with a newline.
		differences = differences.length() > 0 ? res.getString( R.string.RulesAreDifferent ) + differences : res.getString( R.string.RulesCoincide );		
		
		((TextView)rootView.findViewById( R.id.rules )).setText( differences );
    }
}
