/*
 * Checks which broadcasts RemoteMessageParser sends for push messages given as JSON. A message
 * with a command sends that command's action even if it also carries an alarm. An alarm of type 2
 * sends nothing, and other alarms go out with a PushAlarm extra. Every check reads the actions
 * back, in send order, from Robolectric's record of the application's broadcasts.
 */
package com.miverel.esafemepro.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miverel.esafemepro.models.PushAlarm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageParserTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aCommandWinsOverAnAlarmAndAlarmType2IsDropped() throws Exception {
        RemoteMessageParser parser = new RemoteMessageParser();
        // This message carries both a command and an alarm, and only the command's action appears
        // in the expected list.
        parser.parse(context, new JSONObject("{\"PushId\":\"1\",\"command\":\"SYNCHRO\",\"alarm\":\"1\"}"));
        // BROWSER_HOME is sent as BROWSER_PARAMETERS_UPDATED, not as an action of its own name.
        parser.parse(context, new JSONObject("{\"PushId\":\"2\",\"command\":\"BROWSER_HOME\"}"));
        // This type-2 alarm adds nothing, which is why four messages give only three actions.
        parser.parse(context, new JSONObject("{\"PushId\":\"3\",\"alarm\":\"2\",\"title\":\"ignored\"}"));
        parser.parse(context, new JSONObject("{\"PushId\":\"5\",\"command\":\"OUTDOOR\"}"));

        assertEquals(List.of("com.miverel.esafemepro.PUSH_SYNCHRO", "com.miverel.esafemepro.BROWSER_PARAMETERS_UPDATED",
                "com.miverel.esafemepro.PUSH_OUTDOOR"), actions());
    }

    @Test
    public void anAlarmWithABadSoundStillComesWithoutSound() throws Exception {
        // A sound that is not a number does not stop the alarm: the PushAlarm is still sent, with
        // sound -1.
        new RemoteMessageParser().parse(context, new JSONObject("{\"PushId\":\"4\",\"alarm\":\"1\",\"sound\":\"loud\"}"));

        Intent intent = shadowOf(context).getBroadcastIntents().get(0);
        PushAlarm alarm = intent.getParcelableExtra("push_alarm");
        assertEquals(-1, alarm.getSound());
    }

    /**
     * Lists the actions in the order they were sent.
     */
    private List<String> actions() {
        return shadowOf(context).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
