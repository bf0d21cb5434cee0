package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import sfs2x.client.entities.invitation.Invitation;

/**
 * Another player invites to a room. Yes accepts, and the server's answer opens the room's lobby
 * (ROOM_DETAILS); no declines.
 */
public class InvitationDialog extends BaseDialog {
    Invitation invitation;

    public InvitationDialog(Invitation invitation) {
        this.invitation = invitation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(getString(R.string.InvitationText,
                invitation.getInviter().getName(), invitation.getRoom().getName()));
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> answer(true));
        result.findViewById(R.id.button_no).setOnClickListener(v -> answer(false));
        return result;
    }

    private void answer(boolean accept) {
        ((MainActivity) getActivity()).session.send("answerInvitation", "invitationId", invitation.getId(), "accept", accept);
        dismiss();
    }
}
