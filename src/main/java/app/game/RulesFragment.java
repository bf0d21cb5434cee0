/*
 * Shows an editable form for one CardSettings object and writes each spinner choice straight into
 * its fields. onCreateView inflates the layout once, fills spinner contents and calls
 * bindRulesToViews, which selects the entry for each current field and then refreshes the game
 * mode hint and row visibility. onItemSelected maps a position back to a field and reruns the
 * visibility update for choices that other rows depend on. The rules object is stored, not copied,
 * so edits land in whatever CardSettings the caller passed in.
 */
package app.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseFragment;

public class RulesFragment extends BaseFragment
	implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	public CardSettings       rules;
	
	/**
	 * Spinner positions map to these values; 500, the value reset uses, is position 2.
	 */
	public int[]	finalScoreOptions = { 200, 300, 500, 750, 1000 };
	public int[]   nilScoreOptions = { 50, 100 };
	
    /**
     * Slot 0 is replaced with the localized None text in onCreateView, so a spinner position
     * equals the number of cards passed, 0 to 3.
     */
    public String[] cardsPassedOptions = { null, "1", "2", "3" };

	public RulesFragment( CardSettings rules )
	{
		this.rules = rules;
	}
	
	/**
	 * Returns the position of value, or 0 when it is absent, so an unlisted final score such as
	 * 400 selects 200.
	 */
	private int indexOfValue( int value, int[] values )
	{
		for ( int i = 0; i < values.length; i++ )
			if ( value == values[i] )
				return i;
		
		return 0;	
	}
	
	/**
	 * Produces one decimal string per entry in the same order, so spinner positions line up with
	 * the int arrays.
	 */
	private String[] formatValues( int[] values )
	{
		String[] s = new String[values.length];
		for ( int i = 0; i < values.length; i++ )
			s[i] = String.format( "%d", values[i] );
		
		return s;
	}
	
	/**
	 * Shows or hides whole rows by setting the visibility of each spinner's parent view. It is
	 * rerun after changes to game mode, bags option, minimum bid, nil, cards passed or blind nil,
	 * since those fields feed the conditions here.
	 */
	private void  updateSpinnerVisibility()
	{
		// The bags hint shows only for options with a nonzero penalty, 0 and 1. The minimum bid
		// row is hidden in Mirrors and Whiz; the partner-bid row also needs minimum bid and nil
		// enabled; the nil on/off row appears only in normal mode, the one mode where allowsNil
		// depends on it.
		rootView.findViewById( R.id.bags_hint ).setVisibility( rules.getBagsPenalty() == 0 ? View.GONE : View.VISIBLE );
		((View)rootView.findViewById( R.id.min_bid_spinner ).getParent()).setVisibility( rules.gameMode == CardSettings.MODE_MIRRORS || rules.gameMode == CardSettings.MODE_WHIZ ? View.GONE : View.VISIBLE );
		((View)rootView.findViewById( R.id.nil_still_available_spinner ).getParent())
		    .setVisibility( rules.gameMode == CardSettings.MODE_MIRRORS || rules.gameMode == CardSettings.MODE_WHIZ || !rules.minimumBid || !rules.nilEnabled ? View.GONE : View.VISIBLE );
		((View)rootView.findViewById( R.id.nil_spinner ).getParent()).setVisibility(  rules.gameMode == CardSettings.MODE_NORMAL ? View.VISIBLE : View.GONE );
		((View)rootView.findViewById( R.id.nil_score_spinner ).getParent()).setVisibility(  rules.allowsNil() ? View.VISIBLE : View.GONE );
		((View)rootView.findViewById( R.id.nil_tricks_spinner ).getParent()).setVisibility(  rules.allowsNil() ? View.VISIBLE : View.GONE );
		((View)rootView.findViewById( R.id.passed_on_nil_spinner ).getParent()).setVisibility(  rules.allowsNil() ? View.VISIBLE : View.GONE );

		// Blind nil needs nil allowed and any mode but Mirrors. Its pass-count row also needs
		// nonzero blindNilBets, and the adjust-after-passing row uses the same passing test as
		// showDifferences.
		boolean  blindNilAllowed = rules.allowsNil() && rules.gameMode != CardSettings.MODE_MIRRORS; 
		((View)rootView.findViewById( R.id.blind_nil_spinner ).getParent()).setVisibility(  blindNilAllowed ? View.VISIBLE : View.GONE );

		((View)rootView.findViewById( R.id.passed_on_blind_nil_spinner ).getParent()).setVisibility(  blindNilAllowed  &&  rules.blindNilBets != 0 ? View.VISIBLE : View.GONE );
		((View)rootView.findViewById( R.id.adjust_after_passing_spinner ).getParent()).setVisibility(  rules.allowsNil() && rules.cardsPassed > 0  ||  blindNilAllowed  &&  rules.blindNilBets != 0  &&  rules.cardsPassedOnBlindNil > 0 ? View.VISIBLE : View.GONE );
		
		// isDefaultRules compares references, so the notice shows only while editing
		// SaveManager.options itself.
		rootView.findViewById( R.id.rules_notice ).setVisibility( isDefaultRules() ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Mode 1 has no constant in CardSettings but has its own hint; normal mode and any unknown
	 * value leave hint at -1, which hides the text view.
	 */
	private void  updateGameModeHint()
	{
		int  hint = -1;
	    
		switch( rules.gameMode )
		{
		case CardSettings.MODE_NORMAL:
			break;
		case 1:
			hint = R.string.HintSuicide;
			break;
		case CardSettings.MODE_MIRRORS:
			hint = R.string.HintMirrors;
			break;
		case CardSettings.MODE_WHIZ:
			hint = R.string.HintWhiz;
			break;
		}
		
		TextView   hintTextView = (TextView)rootView.findViewById( R.id.game_mode_hint );
		
		hintTextView.setVisibility( hint >= 0 ? View.VISIBLE : View.GONE );
		
		if ( hint >= 0 )
		   hintTextView.setText( getString( hint ) );
	}
	
	/**
	 * Compares references, not contents: a copy with identical values returns false.
	 */
	private boolean  isDefaultRules()
	{
        return rules == SaveManager.options;
	}
	
	@Override
	public void onClick( View v )
	{
		MainActivity     activity = (MainActivity)getActivity();
		
		// getActivity returns null while the fragment is detached, and then the click is ignored
		// without a sound.
		if ( activity == null )
			return;
		
		activity.sound.play( R.raw.click );
		
		// After reset, bindRulesToViews reselects every spinner so the form shows the new values.
		if ( v.getId() == R.id.button_default_rules )
		{
			rules.reset();
			bindRulesToViews();
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The view is built once and reused. It is first detached from its old parent, because a
		// view that already has a parent cannot be added to another container. It is then returned
		// without rebinding, so it keeps its current selections.
		if ( rootView != null )
		{
	        if ( rootView.getParent() != null )
	            ((ViewGroup)rootView.getParent()).removeView( rootView );
	        
	        return rootView;
		}

		rootView = inflater.inflate( R.layout.rules_settings, container, false );
	
		// Set before binding so both pass-count spinners show the localized label at position 0.
		cardsPassedOptions[0] = getString( R.string.None );	
		bindSpinner( R.id.passed_on_nil_spinner, cardsPassedOptions );
		bindSpinner( R.id.passed_on_blind_nil_spinner, cardsPassedOptions );

		// Each array's order must match how onItemSelected reads positions: game_modes in
		// mode-constant order, and on_off and yes_no with the true choice first.
		bindSpinner( R.id.game_mode_spinner, getResources().getStringArray( R.array.game_modes ) );
		bindSpinner( R.id.leading_spades_spinner, getResources().getStringArray( R.array.spades_lead ) );
		bindSpinner( R.id.bags_spinner, getResources().getStringArray( R.array.bags_options ) );
		bindSpinner( R.id.bonus_100_spinner, getResources().getStringArray( R.array.on_off ) );
		bindSpinner( R.id.min_bid_spinner, getResources().getStringArray( R.array.on_off ) );
		bindSpinner( R.id.nil_still_available_spinner, getResources().getStringArray( R.array.on_off ) );
		bindSpinner( R.id.nil_spinner, getResources().getStringArray( R.array.on_off ) );
		bindSpinner( R.id.nil_tricks_spinner, getResources().getStringArray( R.array.yes_no ) );
		bindSpinner( R.id.blind_nil_spinner, getResources().getStringArray( R.array.blind_nil_options ) );
		bindSpinner( R.id.adjust_after_passing_spinner, getResources().getStringArray( R.array.on_off ) );
		
        ((Spinner)rootView.findViewById( R.id.top_trumps_spinner )).setOnItemSelectedListener( this );
        ((Spinner)rootView.findViewById( R.id.top_trumps_spinner )).setAdapter( new TrumpsAdapter( (MainActivity)getActivity() ) );
		
		rootView.findViewById( R.id.button_default_rules ).setOnClickListener( this );

		// Runs last, after every spinner has its items, because setSelection indexes into them.
		bindRulesToViews();
		
		return rootView;
	}

	@Override
	public void onItemSelected( AdapterView parent, View view, int position, long id )
	{
		// Each branch tests the spinner id and writes the position, or the value it maps to, into
		// rules; here the position indexes finalScoreOptions.
		if ( parent.getId() == R.id.final_score_spinner )
			rules.finalScore = finalScoreOptions[position];
		if ( parent.getId() == R.id.game_mode_spinner )
		{
			// The position becomes the mode value directly; the hint and row visibility are
			// refreshed right after.
			rules.gameMode = position;
			updateGameModeHint();
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.top_trumps_spinner )
			rules.topTrumps = position;
		if ( parent.getId() == R.id.leading_spades_spinner )
			rules.leadingSpades = position;
		if ( parent.getId() == R.id.bags_spinner )
		{
			rules.bagsOption = position;
			updateSpinnerVisibility();
		}
		// For on/off and yes/no spinners, position 0 means true.
		if ( parent.getId() == R.id.bonus_100_spinner )
			rules.tenFor200 = position == 0;
		if ( parent.getId() == R.id.min_bid_spinner )
		{
			rules.minimumBid = position == 0;
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.nil_still_available_spinner )
			rules.nilBidAdjustsPartnersBid = position == 0;
		if ( parent.getId() == R.id.nil_spinner )
		{
			rules.nilEnabled = position == 0;
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.nil_score_spinner )
			rules.nilScore = nilScoreOptions[position];
		if ( parent.getId() == R.id.nil_tricks_spinner )
			rules.nilTricksCount = position == 0;
		if ( parent.getId() == R.id.passed_on_nil_spinner )
		{
			// The position is the number of cards passed because of how cardsPassedOptions is laid
			// out.
			rules.cardsPassed = position;
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.blind_nil_spinner )
		{
			rules.blindNilBets = position;
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.passed_on_blind_nil_spinner )
		{
			rules.cardsPassedOnBlindNil = position;
			updateSpinnerVisibility();
		}
		if ( parent.getId() == R.id.adjust_after_passing_spinner )
			rules.adjustBidAfterPassing = position == 0;
	}

	@Override
	public void onNothingSelected( AdapterView parent )
	{
	}
	
	/**
	 * Rebuilds the two numeric spinners from their option arrays and selects each field's entry,
	 * with true at position 0 for flags. It is called at first inflation and after a reset.
	 */
	public void bindRulesToViews()
	{
		bindSpinner( R.id.final_score_spinner, formatValues( finalScoreOptions ) );
		bindSpinner( R.id.nil_score_spinner, formatValues( nilScoreOptions ) );
		
        ((Spinner)rootView.findViewById( R.id.final_score_spinner )).setSelection( indexOfValue( rules.finalScore, finalScoreOptions ) );
        ((Spinner)rootView.findViewById( R.id.nil_score_spinner )).setSelection( indexOfValue( rules.nilScore, nilScoreOptions ) );
        ((Spinner)rootView.findViewById( R.id.game_mode_spinner )).setSelection( rules.gameMode );
        ((Spinner)rootView.findViewById( R.id.top_trumps_spinner )).setSelection( rules.topTrumps );
        ((Spinner)rootView.findViewById( R.id.leading_spades_spinner )).setSelection( rules.leadingSpades );
        ((Spinner)rootView.findViewById( R.id.bags_spinner )).setSelection( rules.bagsOption );
        ((Spinner)rootView.findViewById( R.id.bonus_100_spinner )).setSelection( rules.tenFor200 ? 0 : 1 );
        ((Spinner)rootView.findViewById( R.id.min_bid_spinner )).setSelection( rules.minimumBid ? 0 : 1 );
        ((Spinner)rootView.findViewById( R.id.nil_still_available_spinner )).setSelection( rules.nilBidAdjustsPartnersBid ? 0 : 1 );
        ((Spinner)rootView.findViewById( R.id.nil_spinner )).setSelection( rules.nilEnabled ? 0 : 1 );
        ((Spinner)rootView.findViewById( R.id.nil_tricks_spinner )).setSelection( rules.nilTricksCount ? 0 : 1 );
        ((Spinner)rootView.findViewById( R.id.passed_on_nil_spinner )).setSelection( rules.cardsPassed );
        ((Spinner)rootView.findViewById( R.id.blind_nil_spinner )).setSelection( rules.blindNilBets );
        ((Spinner)rootView.findViewById( R.id.passed_on_blind_nil_spinner )).setSelection( rules.cardsPassedOnBlindNil );
        ((Spinner)rootView.findViewById( R.id.adjust_after_passing_spinner )).setSelection( rules.adjustBidAfterPassing ? 0 : 1 );
        
        // Runs after all selections, so the hint and rows reflect the whole rule set.
        updateGameModeHint();
        updateSpinnerVisibility();
	}
}
