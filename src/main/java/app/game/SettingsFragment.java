/*
 * Backs the settings screen of a card game: it builds the settings layout, fills every widget from
 * the static SaveManager fields and the online session, and writes user changes back to them. A
 * single fragment instance is the listener for all its spinners, seek bars, the rating bar, the
 * color grid, the name fields and the buttons, and each callback picks its branch by comparing the
 * source view's id. Changes that touch the server or other screens go through MainActivity's
 * session, dispatch and saveManager. onCreateView must run first, since every other method reads
 * the cached rootView it inflates.
 */
package app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;
import com.karmangames.spades.utils.ColorGridAdapter;
import com.karmangames.spades.utils.DeckSpinnerAdapter;
import com.karmangames.spades.utils.ScoreSpinnerAdapter;

import app.navigation.Action;
import app.navigation.MainMenuFragment;
import app.navigation.VolumeUtils;

import app.session.NameChangeState;

import app.online.AvatarChangeListener;

import app.multiwindow.FeatureChecker;
import app.multiwindow.MultiWindowChecker;

/**
 * Every callback here is shared by many widgets, so new widgets need a matching id branch in the
 * right callback, not a new listener object.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, BackPressListener, SeekBar.OnSeekBarChangeListener, TextWatcher, AdapterView.OnItemClickListener, AvatarChangeListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Set in onCreateView from session.isLoggedIn() and cleared when the connection spinner turns
     * connection off; it picks which online panel is visible and gates the session-backed fields.
     */
    private boolean online;
    
    /**
     * Indexed by player slot, parallel to nameFieldIds; slot 0 is the local player, whose avatar
     * comes from the session, and slots 1 to 3 use SaveManager.avatars.
     */
    public int[] avatarIds = new int[]{R.id.avatar0, R.id.avatar1, R.id.avatar2, R.id.avatar3};
    /**
     * Slot 0 is the online nickname field, which is changed only through the change name button;
     * slots 1 to 3 are edited in place through afterTextChanged.
     */
    public int[] nameFieldIds = new int[]{R.id.edit_nickname, R.id.editName1, R.id.editName2, R.id.editName3};
    /**
     * Each pair is a clickable title row and the content view it expands or collapses; onClick
     * looks up the pair by the title id.
     */
    public int[][] optionGroupIds = new int[][]{{R.id.rules_title, R.id.rules_group}, {R.id.online_title, R.id.online_group}, {R.id.change_password_title, R.id.change_password_group}, {R.id.visuals_title, R.id.visuals_group}, {R.id.speed_title, R.id.speed_group}, {R.id.volume_title, R.id.volume_group}};
    
    
    
    /**
     * Shows an error dialog and returns false when the trimmed nickname is empty, so a name made
     * only of spaces or newlines fails. It also returns false without a dialog when there is no
     * activity.
     */
    private boolean validateNickname() {
        String currentName = getNickname(); 
        if (currentName == null || currentName.length() < 1) {
            MainActivity activity = (MainActivity) getActivity(); if (activity == null) return false;
            activity.dispatchText(Action.DIALOG_ERROR, 
                    String.format(getString(R.string.NicknameTooShort), currentName)
            );
            return false;
        }
        return true;
    }

    /**
     * The label is set here directly because onProgressChanged returns early for changes that do
     * not come from the user, so programmatic progress never updates the text.
     */
    private void setSeekBarValue(int seekBarId, int progress) {
        ((SeekBar) rootView.findViewById(seekBarId).findViewById(R.id.seekbar)).setProgress(progress);
        ((SeekBar) rootView.findViewById(seekBarId).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(seekBarId).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
        
    }


    /**
     * Newlines become spaces before trimming, so "a\nb\n" yields "a b". The same applies to the
     * two getters below.
     */
    private String getNewPassword() {
        return ((EditText) rootView.findViewById(R.id.new_password)).getText().toString().replace('\n', ' ').trim();
    }
    private String getNickname() {
        return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ').trim();
    }
    private String getPassword() {
        return ((EditText) rootView.findViewById(R.id.edit_password)).getText().toString().replace('\n', ' ').trim();
    }

    /**
     * Hides the whole row holding the spinner, not just the spinner, and shows it only while
     * sliderBidding is false.
     */
    private void updateBidConfirmationVisibility() {
        ((View) rootView.findViewById(R.id.bid_confirmation_spinner).getParent()).setVisibility(SaveManager.sliderBidding ? View.GONE : View.VISIBLE);
    }
    /**
     * From API 24 the platform answers directly. Below that it depends on FeatureChecker and
     * MultiWindowChecker, and any Throwable from them is swallowed so the result falls back to
     * false.
     */
    private boolean isMultiWindow() {
        if (Build.VERSION.SDK_INT >= 24) {
            return getActivity().isInMultiWindowMode();
        }
        
        FeatureChecker featureChecker = new FeatureChecker();
        try {
            featureChecker.init(getActivity().getApplicationContext());
            if (featureChecker.supports(1)) {
                return (new MultiWindowChecker(getActivity())).isInMultiWindow();
            }
        } catch (Throwable th) {}
        
        return false;
    }

    /**
     * Only slot 0, the local player's avatar, is replaced.
     */
    public void setAvatarBitmap(Bitmap avatar) {
        ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(avatar);
        
    }

    /**
     * Returning true consumes the back press after the main menu replaces this fragment in the
     * container.
     */
    @Override
    public boolean onBackPressed() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, new MainMenuFragment());
        transaction.commit();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // After recreation the child fragment manager restores the existing RulesFragment, so the
        // null check keeps a second one from being added over it.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.rules_group) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.rules_group, new RulesFragment(SaveManager.options));
            // commitAllowingStateLoss lets the commit go through even if state has already been
            // saved, at the cost of losing it on restore.
            transaction.commitAllowingStateLoss();
        }
    }
    
    @Override
    public void onClick(View v) {
        
        // The click sound plays before any branch, so every handled view gives the same feedback.
        MainActivity activity = (MainActivity) getActivity(); if (activity == null) return;
        activity.sound.play(R.raw.click);
        
        for (int[] group : optionGroupIds) {
            if (v.getId() == group[0]) {
                // A group counts as collapsed when its content is GONE, so a click on a collapsed
                // title expands it and a click on an expanded one collapses it.
                boolean expand = (getActivity().findViewById(group[1]).getVisibility() == View.GONE);
                v.setBackgroundResource(expand ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView) v.findViewById(R.id.imageGroup)).setImageResource(expand ? R.drawable.group_arrow_open : R.drawable.group_arrow_closed);
                activity.findViewById(group[1]).setVisibility(expand ? View.VISIBLE : View.GONE);
            }
        }
        // The slot index i goes with CHOOSE_AVATARS, so slot 2's avatar opens the chooser for
        // player 2.
        for (int i = 0; i < avatarIds.length; i++) {
            if (v.getId() == avatarIds[i]) {
                activity.dispatch(Action.CHOOSE_AVATARS, i);
            }
        }

        if (v.getId() == R.id.button_ads_settings) {
            activity.adManager.openAdSettings();
        }

        // The dialog text is formatted with limit then count. When the limit is positive and count
        // is below it, only this dialog is shown; otherwise changeName receives the trimmed
        // nickname.
        if (v.getId() == R.id.button_change_name) {
            if (validateNickname()) {
                NameChangeState nameChange = activity.session.nameChange; 
                if (nameChange.limit > 0 && nameChange.count < nameChange.limit) {
                    String text = activity.getString(R.string.CantChangeName);
                    text = String.format(text, activity.session.nameChange.limit, activity.session.nameChange.count);
                    activity.dispatchText(Action.DIALOG_SHOW_TEXT, text);
                } else {
                    activity.session.changeName(getNickname());
                }
            }
        }
        // The CONNECTING state is shown right after the request is handed to the session; the
        // reply is not awaited here.
        if (v.getId() == R.id.button_change_password) {
            activity.session.changePassword(getPassword(), getNewPassword());
            activity.dispatch(Action.CONNECTING);
        }
    }

    /**
     * Cells below colors.length are preset colors, saved at once. Any cell at or beyond it opens
     * the color picker, so with 8 colors position 8 dispatches PICK_COLOR.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        MainActivity activity = (MainActivity) getActivity(); 
        if (parent.getId() == R.id.colors_grid) {
            if ((activity != null) && (position < ColorGridAdapter.colors.length)) {                                
                SaveManager.backgroundColor = ColorGridAdapter.colors[position];
                activity.saveManager.save();
            }
            if ((activity != null) && (position >= ColorGridAdapter.colors.length)) {
                activity.dispatch(Action.PICK_COLOR);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The two score colors are kept different. If teamColor becomes 2 while opponentColor is
        // 2, opponentColor moves to (2 + 1) % 3 = 0, and setSelection(0) later fires the
        // their_score_spinner branch, which finds 2 and 0 differ and stops.
        if (parent.getId() == R.id.our_score_spinner) {
            SaveManager.teamColor = position;
            if (SaveManager.teamColor == SaveManager.opponentColor) {
                SaveManager.opponentColor = (SaveManager.opponentColor + 1) % 3;
                ((Spinner) rootView.findViewById(R.id.their_score_spinner)).setSelection(SaveManager.opponentColor);
            }
        }
        if (parent.getId() == R.id.their_score_spinner) {
            SaveManager.opponentColor = position;
            // This mirrors the our_score_spinner branch: opponentColor was just chosen, so
            // teamColor is the one that moves, again modulo 3.
            if (SaveManager.teamColor == SaveManager.opponentColor) {
                SaveManager.teamColor = (SaveManager.teamColor + 1) % 3;
                ((Spinner) rootView.findViewById(R.id.our_score_spinner)).setSelection(SaveManager.teamColor);
            }
        }
        // notifyDataSetChanged makes the top trumps spinner rebuild its item views after deckStyle
        // changes.
        if (parent.getId() == R.id.decks_spinner) {
            SaveManager.deckStyle = position;
            ((BaseAdapter) ((Spinner) rootView.findViewById(R.id.top_trumps_spinner)).getAdapter()).notifyDataSetChanged();
        }
        
        // The branches above run even with no activity; everything after the activity check needs
        // the session or the game.
        if (parent.getId() == R.id.autoplay_spinner) {
            SaveManager.hintMode = position;
        }
        if (parent.getId() == R.id.take_the_rest_spinner) {
            SaveManager.options.takeTheRest = (position == 0);
        }
        
        

        
        MainActivity activity = (MainActivity) getActivity(); if (activity == null) return;
        // Acts only on a real change. Turning connection off while logged in swaps to the offline
        // panel and disconnects; turning it on only stores the flag.
        if (parent.getId() == R.id.connection_spinner) {
            if (activity.session.connectionEnabled != (position == 0)) {
                activity.session.connectionEnabled = (position == 0);
                if (online) {
                    online = false;
                    rootView.findViewById(R.id.online_settings_off).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.online_settings_on).setVisibility(View.GONE);
                    activity.session.client.disconnect();
                }
            }
        }
        if (parent.getId() == R.id.online_status_spinner) {
            activity.session.setOnlineVisible(position == 0);

        }
        if (parent.getId() == R.id.chats_status_spinner) {
            activity.session.setChatsStatus(position);
        }
        if (parent.getId() == R.id.pm_status_spinner) {
            activity.session.setPmStatus(position);
        }
        if (parent.getId() == R.id.invitations_status_spinner) {
            activity.session.setInvitationsStatus(position);
        }
        if (parent.getId() == R.id.load_avatars_spinner) {
            activity.session.setAvatarsEnabled(position == 0);
        }
        
        
        // setFlags with FLAG_FULLSCREEN as the mask sets that flag when the status bar is hidden
        // and clears it when shown, leaving all other window flags alone.
        if (parent.getId() == R.id.statusbar_spinner) {
            SaveManager.showStatusBar = (position == 0);
            getActivity().getWindow().setFlags(
                SaveManager.showStatusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        
        if (parent.getId() == R.id.navbar_spinner) {
            SaveManager.keepSystemBars = (position == 0);
        }

        if (parent.getId() == R.id.show_bags_spinner) {
            SaveManager.showBags = (position == 0);
        }
        
        if (parent.getId() == R.id.cards_order_spinner) {
            SaveManager.reverseHand = (position == 0);
        }
        
        if (parent.getId() == R.id.dim_invalid_spinner) {
            SaveManager.dimUnplayable = (position == 0);
        }

        if (parent.getId() == R.id.bid_control_spinner) {
            SaveManager.sliderBidding = (position == 0);
            SpadesGame game = activity.game; 
            // Only in game states 6 and 7 is the default bid reassigned, so it follows the new
            // sliderBidding value.
            if (game.state == 6 || game.state == 7) {
                game.assignBidDefault();
            }
            // The bid confirmation row is shown only while sliderBidding is false.
            updateBidConfirmationVisibility();
            
        }
        if (parent.getId() == R.id.bid_confirmation_spinner) {
            SaveManager.confirmBid = (position == 0);
        }
        if (parent.getId() == R.id.vibration_spinner) {
            SaveManager.vibrate = (position == 0);
        }
        
        // tapToPlay is one of the inputs to the navbar row's visibility, so that row is recomputed
        // right away.
        if (parent.getId() == R.id.card_selection_spinner) {
            SaveManager.tapToPlay = (position == 0);
            updateNavbarVisibility();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // Skipping non-user changes keeps the setProgress calls in populateSettings from writing
        // values back.
        if (!fromUser) return;
        
        // The seek bar's grandparent is the container whose id setSeekBarValue looks up, so that
        // id names the setting.
        switch (((ViewGroup) seek.getParent().getParent()).getId()) {
        
            case R.id.cards_speed: SaveManager.animationSpeed = progress; break;
            case R.id.trick_speed: SaveManager.trickSpeed = progress; break;
            case R.id.bidding_speed: SaveManager.biddingSpeed = progress; break;
            // The volume is stored first; a failure in the ads volume call is ignored and leaves
            // the saved value in place.
            case R.id.sound_volume: SaveManager.soundVolume = progress; 
                try {
                    MobileAds.setAppVolume(VolumeUtils.toAppVolume(progress));
                } catch (Exception ignored) {}
                break;
            case R.id.talk_volume: SaveManager.talkVolume = progress; break;
        }
        ((TextView) ((ViewGroup) seek.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
        // Ratings below 3 are pushed back to 3. That setRating call fires this method again with
        // fromUser false, so only the outer call stores the level.
        if (rating < 3) bar.setRating(3);
        if (fromUser) {
            // With a drag to 1, the bar is reset to 3 and max(3, 1) stores 3, so the level never
            // falls under 3.
            SaveManager.options.opponentsLevel = Math.max(3, (int) rating);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
        
                
        // Manage the view stuff
        if (rootView != null) {
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned for reuse.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            // A reused view skips all binding and populateSettings, so it keeps the widget state
            // it already had.
            return rootView;
        }
        
        MainActivity activity = ((MainActivity) getActivity());

        rootView = inflater.inflate(R.layout.settings, container, false);
        // Every option group starts collapsed; onClick expands them one by one.
        for (int[] group : optionGroupIds) {
            rootView.findViewById(group[0]).setOnClickListener(this);
            rootView.findViewById(group[1]).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        
        
        // bindSpinner is given the spinner id and its item labels from the string arrays.
        bindSpinner(R.id.connection_spinner, getResources().getStringArray(R.array.connection_modes));
        
        bindSpinner(R.id.online_status_spinner, getResources().getStringArray(R.array.show_hide));
        bindSpinner(R.id.chats_status_spinner, getResources().getStringArray(R.array.chat_modes));
        bindSpinner(R.id.pm_status_spinner, getResources().getStringArray(R.array.pm_modes));
        bindSpinner(R.id.invitations_status_spinner, getResources().getStringArray(R.array.pm_modes));
        bindSpinner(R.id.load_avatars_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.statusbar_spinner, getResources().getStringArray(R.array.show_hide));
        bindSpinner(R.id.navbar_spinner, getResources().getStringArray(R.array.show_hide));
        
        // Both score spinners share one adapter, so they offer the same color list and
        // onItemSelected keeps their choices apart.
        ScoreSpinnerAdapter scoreSpinnerAdapter = new ScoreSpinnerAdapter(activity);
        ((Spinner) rootView.findViewById(R.id.our_score_spinner)).setOnItemSelectedListener(this);
        ((Spinner) rootView.findViewById(R.id.our_score_spinner)).setAdapter(scoreSpinnerAdapter);
        ((Spinner) rootView.findViewById(R.id.their_score_spinner)).setOnItemSelectedListener(this);
        ((Spinner) rootView.findViewById(R.id.their_score_spinner)).setAdapter(scoreSpinnerAdapter);
        
        bindSpinner(R.id.show_bags_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.cards_order_spinner, getResources().getStringArray(R.array.descending_ascending));
        bindSpinner(R.id.dim_invalid_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.bid_control_spinner, getResources().getStringArray(R.array.bid_control_options));
        bindSpinner(R.id.bid_confirmation_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.vibration_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.autoplay_spinner, getResources().getStringArray(R.array.autoplay_options));
        bindSpinner(R.id.take_the_rest_spinner, getResources().getStringArray(R.array.on_off));
        bindSpinner(R.id.card_selection_spinner, getResources().getStringArray(R.array.tap_drag));
        
        

        ((Spinner) rootView.findViewById(R.id.decks_spinner)).setOnItemSelectedListener(this);
        ((Spinner) rootView.findViewById(R.id.decks_spinner)).setAdapter(new DeckSpinnerAdapter(activity));
        ((GridView) rootView.findViewById(R.id.colors_grid)).setAdapter(new ColorGridAdapter(getActivity()));
        
        // Slot 0's text field is watched as well, but afterTextChanged only stores slots 1 to 3.
        for (int i = 0; i < avatarIds.length; i++) {
            rootView.findViewById(avatarIds[i]).setOnClickListener(this);
            ((EditText) rootView.findViewById(nameFieldIds[i])).addTextChangedListener(this);
        }
        
        // Exactly one of the two online panels stays visible, picked by the login state at
        // creation time.
        online = activity.session.isLoggedIn();
        rootView.findViewById(online ? R.id.online_settings_off : R.id.online_settings_on).setVisibility(View.GONE);
        
        // The vibration row is hidden when the device has no vibrator or no vibrator service.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            rootView.findViewById(R.id.vibration_item).setVisibility(View.GONE);
        }
        
        ((RatingBar) rootView.findViewById(R.id.opponents_level)).setOnRatingBarChangeListener(this);
        
        rootView.findViewById(R.id.button_ads_settings).setOnClickListener(this);
        // The ads settings button is shown only when the ad manager reports ads as available.
        rootView.findViewById(R.id.button_ads_settings).setVisibility(activity.adManager.isAdsAvailable() ? View.VISIBLE : View.GONE);
        
        // Widgets are filled before saving, so the save writes the same values the screen now
        // shows.
        populateSettings();
        updateNavbarVisibility();
        activity.saveManager.save();
        
        // When FeatureChecker reports support, a listener reruns updateNavbarVisibility on
        // multi-window changes; any failure here leaves the screen without that listener.
        FeatureChecker featureChecker = new FeatureChecker();
        try {
            featureChecker.init(activity.getApplicationContext());
            if (featureChecker.supports(1)) {
                new MultiWindowChecker(activity).addListener(new MultiWindowChecker.MultiWindowListener() {
                    @Override
                    public void onMultiWindowChange(boolean inMultiWindow) {
                        updateNavbarVisibility();
                    }
                });
            }
        } catch (Throwable ignored) {}
        
        return rootView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        
    }

    /**
     * Boolean settings map true to position 0 and false to position 1, matching onItemSelected,
     * which reads position 0 as true. setSelection later fires onItemSelected, which stores the
     * same values again.
     */
    public void populateSettings() {
		// General
		((Spinner) rootView.findViewById(R.id.decks_spinner)).setSelection(SaveManager.deckStyle);
        ((Spinner) rootView.findViewById(R.id.autoplay_spinner)).setSelection(SaveManager.hintMode);
        ((Spinner) rootView.findViewById(R.id.take_the_rest_spinner)).setSelection(SaveManager.options.takeTheRest ? 0 : 1);
        ((RatingBar) rootView.findViewById(R.id.opponents_level)).setRating(SaveManager.options.opponentsLevel);
        ((Spinner) rootView.findViewById(R.id.statusbar_spinner)).setSelection(!SaveManager.showStatusBar ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.navbar_spinner)).setSelection(!SaveManager.keepSystemBars ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.our_score_spinner)).setSelection(SaveManager.teamColor);
        ((Spinner) rootView.findViewById(R.id.their_score_spinner)).setSelection(SaveManager.opponentColor);
        ((Spinner) rootView.findViewById(R.id.show_bags_spinner)).setSelection(!SaveManager.showBags ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.cards_order_spinner)).setSelection(!SaveManager.reverseHand ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.dim_invalid_spinner)).setSelection(!SaveManager.dimUnplayable ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.bid_control_spinner)).setSelection(!SaveManager.sliderBidding ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.bid_confirmation_spinner)).setSelection(!SaveManager.confirmBid ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.vibration_spinner)).setSelection(!SaveManager.vibrate ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.card_selection_spinner)).setSelection(!SaveManager.tapToPlay ? 1 : 0);
        // This selects the grid cell whose color equals backgroundColor. If no color matches, the
        // grid selection stays as it was.
        for (int i = 0; i < ColorGridAdapter.colors.length; i++) {
            if (ColorGridAdapter.colors[i] == SaveManager.backgroundColor) {
                ((GridView) rootView.findViewById(R.id.colors_grid)).setSelection(i);
            }
        }
        ((GridView) rootView.findViewById(R.id.colors_grid)).setOnItemClickListener(this);
        
        // Without an activity, the session fields, avatars, names, seek bars and bid confirmation
        // row are left unfilled.
        MainActivity activity = (MainActivity) getActivity(); if (activity == null) return;
        ((Spinner) rootView.findViewById(R.id.connection_spinner)).setSelection(activity.session.connectionEnabled ? 0 : 1);
        // Session-backed fields are filled only when logged in; the local avatar comes from the
        // renderer under the session's avatar key for the own id.
        if (online) {
            ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(activity.renderer.getBitmap(activity.session.getAvatarKey(activity.session.getMyId())));
            ((EditText) rootView.findViewById(nameFieldIds[0])).setText(activity.session.getPlayerName(activity.session.getMyId()));
            ((Spinner) rootView.findViewById(R.id.online_status_spinner)).setSelection(activity.session.isOnlineVisible() ? 0 : 1);
            ((Spinner) rootView.findViewById(R.id.chats_status_spinner)).setSelection(activity.session.chatsStatus);
            ((Spinner) rootView.findViewById(R.id.pm_status_spinner)).setSelection(activity.session.pmStatus);
            ((Spinner) rootView.findViewById(R.id.invitations_status_spinner)).setSelection(activity.session.invitationsStatus);
            ((Spinner) rootView.findViewById(R.id.load_avatars_spinner)).setSelection(activity.session.avatarsEnabled ? 0 : 1);
            // With no chats available, the chat and private message rows are hidden together.
            if (!activity.session.chatsAvailable) {
                ((View) rootView.findViewById(R.id.chats_status_spinner).getParent()).setVisibility(View.GONE);
                ((View) rootView.findViewById(R.id.pm_status_spinner).getParent()).setVisibility(View.GONE);
            }
        }

        // Slots 1 to 3 are the other players. Their avatar key is "avatar" followed by
        // SaveManager.avatars for that slot.
        for (int i = 1; i < 4; i++) {
			((ImageView) rootView.findViewById(avatarIds[i])).setImageBitmap(activity.renderer.getBitmap("avatar" + SaveManager.avatars[i]));
			((EditText) rootView.findViewById(nameFieldIds[i])).setText(activity.saveManager.getPlayerName(i));
		}
		
        // Each call sets the bar, attaches this fragment as listener and writes the label.
        setSeekBarValue(R.id.cards_speed, SaveManager.animationSpeed);
        setSeekBarValue(R.id.trick_speed, SaveManager.trickSpeed);
        setSeekBarValue(R.id.bidding_speed, SaveManager.biddingSpeed);
        setSeekBarValue(R.id.sound_volume, SaveManager.soundVolume);
        setSeekBarValue(R.id.talk_volume, SaveManager.talkVolume);
		
        // Runs last so the bid confirmation row matches the sliderBidding value just shown.
        updateBidConfirmationVisibility();
    }
    
    /**
     * Recomputes only the system bar rows; other widgets keep their state.
     */
    public void refreshLayout() {
        updateNavbarVisibility();
    }

    @Override
    public void onPlayerChanged(int player) {
        // Only the local player's avatar in slot 0 is refreshed, and only while logged in; other
        // players' changes do nothing here.
        MainActivity activity = (MainActivity) getActivity(); if (activity == null) return;
        if (online) {
            if (player == activity.session.getMyId()) {
                ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(activity.renderer.getBitmap(activity.session.getAvatarKey(activity.session.getMyId())));
            }
        }

    }

    /**
     * The changed field is found by comparing Editable instances by identity against each field's
     * current text.
     */
    @Override
    public void afterTextChanged(Editable text) {
        for (int i = 1; i < 4; i++) {
            if (((EditText) rootView.findViewById(nameFieldIds[i])).getText() == text) {
                // Only trim is applied here, so a newline inside the name is kept, unlike the
                // getters above.
                String nickname = ((EditText) rootView.findViewById(nameFieldIds[i])).getText().toString().trim();
                MainActivity activity = (MainActivity) getActivity();
                // The name is stored only when it differs from the saved one. This keeps
                // populateSettings' setText of the current names from writing anything.
                if (activity != null && !nickname.equals(activity.saveManager.getPlayerName(i))) {
                    SaveManager.playerNames[i] = nickname;
                }
            }
        }

    }

    /**
     * The status bar row is hidden in multi-window mode, where the full screen flag it controls is
     * not offered.
     */
    public void updateNavbarVisibility() {
        ((View) rootView.findViewById(R.id.statusbar_spinner).getParent()).setVisibility(
            isMultiWindow() ? View.GONE : View.VISIBLE
        );
        // The navbar row appears only with tapToPlay set, outside multi-window, and on a device
        // missing a hardware back or home key.
        rootView.findViewById(R.id.navbar_layout).setVisibility(SaveManager.tapToPlay && !isMultiWindow() && (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only afterTextChanged is needed; this and onTextChanged are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
