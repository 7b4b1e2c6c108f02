// Stand-in for Unitech's android.device.ScanManager (a device SDK that can't be had here): only
// what Scanner calls. The device broadcasts what it decodes under the action that parameter
// 200000 names, with the bytes under the extra that parameter 200002 names and their "length".
package android.device;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {
    private static final Map<Integer, String> PARAMETERS = new HashMap<>();

    static {
        PARAMETERS.put(200000, "android.intent.ACTION_DECODE_DATA");
        PARAMETERS.put(200002, "barcode");
    }

    private boolean open;

    public boolean openScanner() {
        open = true;
        return true;
    }

    /** 0: what is decoded is sent as a broadcast intent (the only mode here). */
    public boolean switchOutputMode(int mode) {
        return open && mode == 0;
    }

    public boolean stopDecode() {
        return open;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) values[i] = PARAMETERS.get(ids[i]);
        return values;
    }
}
