package app.online;

import com.karmangames.spades.utils.BaseDialog;
import sfs2x.client.entities.Room;

public class RatedRulesDialog extends BaseDialog {
    Room room;

    public RatedRulesDialog(Room room) {
        this.room = room;
    }
}
