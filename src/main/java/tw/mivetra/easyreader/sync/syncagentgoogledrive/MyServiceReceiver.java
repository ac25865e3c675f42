/*
 * Routes command broadcasts to the sync service's static handlers. The integer command is read
 * from the sync_cmd extra, and dispatchCommand picks one handler per command. Because
 * dispatchCommand is public and static, it can also be called without a broadcast. Broadcasts
 * without a command are ignored. Unknown commands are logged.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int cmd = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", -1);
        // -1 is the default when the extra is missing, so such broadcasts produce neither a
        // dispatch nor an error log.
        if (cmd == -1) {
            return;
        }

        dispatchCommand(context, cmd, intent);
    }

    public static void dispatchCommand(Context context, int cmd, Intent intent) {
        switch (cmd) {
            case 1001:
                MySyncAgentServiceV2.handleCommand1001(context, intent);
                break;

            case 1002:
                MySyncAgentServiceV2.handleCommand1002(context, intent);
                break;

            case 1003:
                MySyncAgentServiceV2.handleCommand1003(context, intent);
                break;

            // Commands 1004 and 1005 fall through to the same handler, which receives the original
            // intent unchanged.
            case 1004:
            case 1005:
                MySyncAgentServiceV2.handleCommand1004(context, intent);
                break;

            case 1006:
                MySyncAgentServiceV2.handleCommand1006(context, intent);
                break;

            case 1007:
                // Status requests are answered right away through sendSyncStatus instead of being
                // queued as work.
                MySyncAgentServiceV2.sendSyncStatus(context);
                break;

            case 1008:
                MySyncAgentServiceV2.handleCommand1008(context, intent);
                break;

            case 1009:
                MySyncAgentServiceV2.handleCommand1009(context, intent);
                break;

            case 1010:
                MySyncAgentServiceV2.handleCommand1010(context, intent);
                break;

            case 9998:
                MySyncAgentServiceV2.handleCommand9998(context, intent);
                break;

            default:
                Log.e("MyServiceReceiver", "unknown cmd:" + cmd);
                break;
        }
    }
}
