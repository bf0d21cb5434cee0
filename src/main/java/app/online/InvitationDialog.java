package app.online;

import com.karmangames.spades.utils.BaseDialog;
import sfs2x.client.entities.invitation.Invitation;

public class InvitationDialog extends BaseDialog {
    Invitation invitation;

    public InvitationDialog(Invitation invitation) {
        this.invitation = invitation;
    }
}
