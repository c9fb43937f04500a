// Stand-in for JSR-135's javax.microedition.media.control.MetaDataControl, which no
// registry serves: only the member that Mp3File calls. On a phone the real API is used.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String getKeyValue(String key);
}
