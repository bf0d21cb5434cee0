/*
 * Builds a yes/no view whose question names the inviter and the invitation's room, and turns each
 * choice into one answerInvitation request carrying the invitation's id and the player's answer.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import sfs2x.client.entities.invitation.Invitation;

/**
 * Another player invites to a room. Yes accepts, and the server's answer opens the room's lobby
 * (ROOM_DETAILS); no declines.
 */
public class InvitationDialog extends BaseDialog {
    /**
     * Set at construction and read twice: for the question text and for the id sent back.
     */
    Invitation invitation;

    public InvitationDialog(Invitation invitation) {
        this.invitation = invitation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = yesNoView(inflater, container, getString(R.string.InvitationText,
                invitation.getInviter().getName(), invitation.getRoom().getName()), () -> answer(true));
        // The refusal is sent before dismiss(), since answer reaches the session through
        // getActivity().
        result.findViewById(R.id.button_no).setOnClickListener(v -> {
            answer(false);
            dismiss();
        });
        return result;
    }

    /**
     * Both answers go out as the same request; only the accept flag tells the server which one was
     * chosen.
     */
    private void answer(boolean accept) {
        ((MainActivity) getActivity()).session.send("answerInvitation", "invitationId", invitation.getId(), "accept", accept);
    }
}
