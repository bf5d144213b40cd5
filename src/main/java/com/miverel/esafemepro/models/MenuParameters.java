/*
 * Reads menu, badge and widget entries from the XML settings document held by the
 * SettingsManageable superclass and turns each enabled item element into a display model. One
 * lazily created instance is shared through the synchronized getInstance methods. getItems builds
 * Item objects whose click handlers either launch another app's package or send a broadcast,
 * optionally followed by a dialog. getItemsWidget reads the same item elements but only copies the
 * application and intention data onto Widget objects for the caller to act on. Vibration happens
 * only when an Item handler runs, not while the lists are built.
 */
package com.miverel.esafemepro.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.utils.BitmapUtils;
import com.miverel.esafemepro.utils.SettingsManageable;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Each getChild result is null-checked before it is dereferenced again, and these repeated lookups
 * are what the null-analysis warnings would flag.
 */
@SuppressWarnings("ConstantConditions")
public class MenuParameters extends SettingsManageable {

    /**
     * An intention handler broadcasts this action instead of the SOS action read from the XML, so
     * receivers must listen for this constant rather than the configured string.
     */
    public final static String ACTION_MENU_SOS = "com.miverel.esafemepro.MENU_SOS";

    /**
     * Created on the first getInstance call; both getters are synchronized on the class, so two
     * threads cannot each create their own copy.
     */
    private static MenuParameters menuParameters = null;

    /**
     * Private so that every caller goes through getInstance and shares the same parsed settings.
     */
    private MenuParameters() {
    }

    public static synchronized MenuParameters getInstance() {
        if (menuParameters == null) {
            menuParameters = new MenuParameters();
        }
        return menuParameters;
    }

    /**
     * Behaves like the no-argument form; the context argument is not read.
     */
    public static synchronized MenuParameters getInstance(Context context) {
        if (menuParameters == null) {
            menuParameters = new MenuParameters();
        }
        return menuParameters;
    }

    /**
     * Passes true as the default for the applications node.
     */
    public boolean getApplications() {
        return getBooleanFromJdomParser(new String[]{"applications"}, true);
    }

    public String getPtiName() {
        return getStringFromJdomParser(new String[]{"ptiName"}, "");
    }

    /**
     * Passes 5000 as the default for itemSuspend.
     */
    public int getSuspend() {
        return getIntFromJdomParser(new String[]{"itemSuspend"}, 5000);
    }

    /**
     * Passes false as the default, so exiting the app stays disabled unless the XML turns it on.
     */
    public boolean getExitAppEnable() {
        return getBooleanFromJdomParser(new String[]{"exitAppEnable"}, false);
    }

    /**
     * Selects items whose badge child is enabled; see getItems.
     */
    public List<Item> getItemsBadge(Context context) {
        return getItems(context, "badge");
    }

    /**
     * Selects items whose menu child is enabled; see getItems.
     */
    public List<Item> getItemsMenu(Context context) {
        return getItems(context, "menu");
    }

    /**
     * Walks every item child of the root in document order and keeps those whose nodeType child
     * (badge or menu) has an enable child. It returns an empty list when nothing matches but null
     * when no document or root is loaded, so callers must handle both cases.
     */
    private List<Item> getItems(Context context, String nodeType) {
        List<Item> items = new ArrayList<>();
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            List<Element> elements = jdomParser.getRootElement().getChildren("item");
            for (Element xml : elements) {
                if (xml.getChild(nodeType) != null) {
                    // Only the exact text "1" enables an item; "true", "yes" or " 1" with a space
                    // all leave it out.
                    if (xml.getChild(nodeType).getChild("enable") != null && xml.getChild(nodeType).getChild("enable").getText().equals("1")) {
                        Item item = new Item();
                        if (xml.getChild("image") != null) {
                            // The image text is Base64 with DEFAULT flags; malformed Base64 makes
                            // Base64.decode throw IllegalArgumentException, which is not caught
                            // here.
                            item.setImage(BitmapUtils.getDrawableFromBytes(context, Base64.decode(xml.getChild("image").getText(), Base64.DEFAULT)));
                        }
                        if (xml.getChild("title") != null) {
                            StringView title = new StringView();
                            title.setText(xml.getChild("title").getText());
                            // Black is set first so it remains when there is no color attribute;
                            // Color.parseColor accepts forms like "#FF0000" or "#80FF0000" and
                            // throws IllegalArgumentException on anything else.
                            title.setColor(ContextCompat.getColor(context, R.color.black));
                            if (xml.getChild("title").getAttribute("color") != null) {
                                title.setColor(Color.parseColor(xml.getChild("title").getAttribute("color").getValue()));
                            }
                            item.setTitle(title);
                        }
                        if (xml.getChild("descriptor") != null) {
                            StringView descriptor = new StringView();
                            descriptor.setText(xml.getChild("descriptor").getText());
                            descriptor.setColor(ContextCompat.getColor(context, R.color.black));
                            if (xml.getChild("descriptor").getAttribute("color") != null) {
                                descriptor.setColor(Color.parseColor(xml.getChild("descriptor").getAttribute("color").getValue()));
                            }
                            item.setDescriptor(descriptor);
                        }
                        // The click mode defaults to 1. For example, a click text of "abc" fails
                        // to parse and falls back to 1, while "4" parses but matches none of the
                        // branches below, leaving this block without a handler.
                        int click = 1;
                        if (xml.getChild(nodeType).getChild("click") != null) {
                            try {
                                click = Integer.parseInt(xml.getChild(nodeType).getChild("click").getText());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                click = 1;
                            }
                        }
                        // Missing sub-elements stay as empty strings, so an application without a
                        // package still builds a handler, but one that does nothing.
                        if (xml.getChild("application") != null) {
                            String applicationLabel = "", applicationPackage = "", applicationActivity = "", applicationService = "", applicationData = "";
                            if (xml.getChild("application").getChild("label") != null) {
                                applicationLabel = xml.getChild("application").getChild("label").getText();
                            }
                            if (xml.getChild("application").getChild("package") != null) {
                                applicationPackage = xml.getChild("application").getChild("package").getText();
                            }
                            if (xml.getChild("application").getChild("activity") != null) {
                                applicationActivity = xml.getChild("application").getChild("activity").getText();
                            }
                            if (xml.getChild("application").getChild("service") != null) {
                                applicationService = xml.getChild("application").getChild("service").getText();
                            }
                            if (xml.getChild("application").getChild("data") != null) {
                                applicationData = xml.getChild("application").getChild("data").getText();
                            }
                            Application application = new Application(applicationLabel, applicationPackage, applicationActivity, applicationService, applicationData);
                            // Vibrates before the launch-intent lookup, so the device still buzzes
                            // when the package turns out not to be launchable and the handler
                            // returns early.
                            Item.OnClickListener onClickListener = () -> {
                                if (!application.getPackage().isEmpty()) {
                                    vibrate(600L);
                                    Intent intent = App.getContext().getPackageManager().getLaunchIntentForPackage(application.getPackage());
                                    // Package not installed or without a launcher activity
                                    if (intent == null) {
                                        return;
                                    }
                                    // Every launched app receives the launcher extra; the data
                                    // extra is added only when the XML supplied non-empty data.
                                    intent.putExtra("launcher", "com.miverel.esafemepro");
                                    // Needed so startActivity also works when App.getContext() is
                                    // not an Activity context.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (!application.getData().isEmpty()) {
                                        intent.putExtra("data", application.getData());
                                    }
                                    App.getContext().startActivity(intent);
                                }
                            };
                            // Maps 1, 2 and 3 to single tap, double tap and long press. The
                            // intention block below calls the same setters, so an item carrying
                            // both blocks has its setter called twice for that gesture.
                            if (click == 1) {
                                item.setOnClickListener(onClickListener);
                            } else if (click == 2) {
                                item.setOnDoubleClickListener(onClickListener);
                            } else if (click == 3) {
                                item.setOnLongClickListener(onClickListener);
                            }
                        }
                        // A missing action leaves intentionAction empty, and the handler built
                        // below then does nothing when triggered.
                        if (xml.getChild("intention") != null) {
                            String intentionAction = "";
                            if (xml.getChild("intention").getChild("action") != null) {
                                intentionAction = xml.getChild("intention").getChild("action").getText();
                                // Only the SOS action marks the item; the broadcast itself later
                                // swaps this action for ACTION_MENU_SOS.
                                if (intentionAction != null && intentionAction.equals("com.miverel.esafeme.loneworker.SOS"))
                                    item.setSos(true);
                            }
                            String intentionData = "";
                            if (xml.getChild("intention").getChild("data") != null) {
                                intentionData = xml.getChild("intention").getChild("data").getText();
                            }
                            Intention intention = new Intention(intentionAction, intentionData);
                            // Title and descriptor are read again as plain strings (null when
                            // absent) for the broadcast extra and the dialog, independently of the
                            // StringView objects set above.
                            String title = null;
                            if (xml.getChild("title") != null) {
                                title = xml.getChild("title").getText();
                            }
                            String descriptor = null;
                            if (xml.getChild("descriptor") != null) {
                                descriptor = xml.getChild("descriptor").getText();
                            }
                            // popup and alarm, like enable, are true only for the exact text "1".
                            boolean popup = false;
                            if (xml.getChild("popup") != null) {
                                popup = xml.getChild("popup").getText().equals("1");
                            }
                            String popupText = null;
                            if (xml.getChild("popupText") != null) {
                                popupText = xml.getChild("popupText").getText();
                            }
                            boolean alarm = false;
                            if (xml.getChild("alarm") != null) {
                                alarm = xml.getChild("alarm").getText().equals("1");
                            }
                            // The lambda can only capture effectively final locals, and these
                            // values were reassigned while being read, hence the final copies.
                            boolean finalPopup = popup;
                            String finalTitle = title;
                            String finalDescriptor = descriptor;
                            String finalPopupText = popupText;
                            boolean finalAlarm = alarm;
                            // Runs only for a non-empty action: it vibrates, broadcasts, then
                            // optionally shows a dialog. The alarm extra is always present (false
                            // by default), while data and title extras are added only when
                            // available.
                            Item.OnClickListener onClickListener = () -> {
                                if (!intention.getAction().isEmpty()) {
                                    vibrate(600L);
                                    Intent i = new Intent();
                                    if (intention.getAction().equals("com.miverel.esafeme.loneworker.SOS")) {
                                        i.setAction(ACTION_MENU_SOS);
                                    } else {
                                        i.setAction(intention.getAction());
                                    }
                                    if (!intention.getData().isEmpty()) {
                                        i.putExtra("data", intention.getData());
                                    }
                                    if (finalTitle != null) {
                                        i.putExtra("title", finalTitle);
                                    }
                                    i.putExtra("alarm", finalAlarm);
                                    // The broadcast goes out before the dialog is built, so
                                    // dismissing or never seeing the dialog does not stop the
                                    // action.
                                    App.getContext().sendBroadcast(i);
                                    if (finalPopup) {
                                        // Built with the context passed to getItems rather than
                                        // App.getContext(), since showing an AlertDialog needs a
                                        // context with a window, such as an Activity.
                                        AlertDialog dialog = new AlertDialog.Builder(context)
                                                .setPositiveButton("OK", null)
                                                .create();
                                        // popupText wins over everything; otherwise the descriptor
                                        // plus the taken_into_account string is shown under the
                                        // title; with neither, only the title appears, which may
                                        // be null.
                                        if (finalPopupText != null) {
                                            dialog.setMessage(finalPopupText);
                                        } else if (finalDescriptor != null) {
                                            dialog.setTitle(finalTitle);
                                            dialog.setMessage(finalDescriptor + " " + context.getResources().getString(R.string.taken_into_account));
                                        } else {
                                            dialog.setTitle(finalTitle);
                                        }
                                        dialog.show();
                                        // getButton returns the button only after show() has
                                        // created the dialog's views, so this line must stay after
                                        // show().
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    }
                                }
                            };
                            if (click == 1) {
                                item.setOnClickListener(onClickListener);
                            } else if (click == 2) {
                                item.setOnDoubleClickListener(onClickListener);
                            } else if (click == 3) {
                                item.setOnLongClickListener(onClickListener);
                            }
                        }
                        // Added even when no handler was attached, so an enabled entry with an
                        // unknown click mode still appears but does not react.
                        items.add(item);
                    }
                }
            }
            return items;
        }
        return null;
    }

    /**
     * Uses the same selection rules as getItems, keyed on the widget child, but stores the raw
     * application and intention data instead of building handlers. It returns null when no
     * document is loaded and an empty list when nothing is enabled.
     */
    public List<Widget> getItemsWidget(Context context) {
        List<Widget> widgets = new ArrayList<>();
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            List<Element> elements = jdomParser.getRootElement().getChildren("item");
            for (Element xml : elements) {
                if (xml.getChild("widget") != null) {
                    if (xml.getChild("widget").getChild("enable") != null && xml.getChild("widget").getChild("enable").getText().equals("1")) {
                        Widget widget = new Widget();
                        if (xml.getChild("image") != null) {
                            widget.setImage(BitmapUtils.getDrawableFromBytes(context, Base64.decode(xml.getChild("image").getText(), Base64.DEFAULT)));
                        }
                        if (xml.getChild("title") != null) {
                            StringView title = new StringView();
                            title.setText(xml.getChild("title").getText());
                            title.setColor(ContextCompat.getColor(context, R.color.black));
                            if (xml.getChild("title").getAttribute("color") != null) {
                                title.setColor(Color.parseColor(xml.getChild("title").getAttribute("color").getValue()));
                            }
                            widget.setTitle(title);
                        }
                        if (xml.getChild("descriptor") != null) {
                            StringView descriptor = new StringView();
                            descriptor.setText(xml.getChild("descriptor").getText());
                            descriptor.setColor(ContextCompat.getColor(context, R.color.black));
                            if (xml.getChild("descriptor").getAttribute("color") != null) {
                                descriptor.setColor(Color.parseColor(xml.getChild("descriptor").getAttribute("color").getValue()));
                            }
                            widget.setDescriptor(descriptor);
                        }
                        // No fallback is set here: a missing or unparseable click leaves whatever
                        // default Widget itself holds.
                        if (xml.getChild("widget").getChild("click") != null) {
                            try {
                                widget.setClick(Integer.parseInt(xml.getChild("widget").getChild("click").getText()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (xml.getChild("application") != null) {
                            String applicationLabel = "", applicationPackage = "", applicationActivity = "", applicationService = "", applicationData = "";
                            if (xml.getChild("application").getChild("label") != null) {
                                applicationLabel = xml.getChild("application").getChild("label").getText();
                            }
                            if (xml.getChild("application").getChild("package") != null) {
                                applicationPackage = xml.getChild("application").getChild("package").getText();
                            }
                            if (xml.getChild("application").getChild("activity") != null) {
                                applicationActivity = xml.getChild("application").getChild("activity").getText();
                            }
                            if (xml.getChild("application").getChild("service") != null) {
                                applicationService = xml.getChild("application").getChild("service").getText();
                            }
                            if (xml.getChild("application").getChild("data") != null) {
                                applicationData = xml.getChild("application").getChild("data").getText();
                            }
                            Application application = new Application(applicationLabel, applicationPackage, applicationActivity, applicationService, applicationData);
                            // Unlike getItems, no launch handler is built and no SOS substitution
                            // or sos flag is applied; the caller decides what to do with the data.
                            widget.setApplication(application);
                        }
                        if (xml.getChild("intention") != null) {
                            String intentionAction = "";
                            if (xml.getChild("intention").getChild("action") != null) {
                                intentionAction = xml.getChild("intention").getChild("action").getText();
                            }
                            String intentionData = "";
                            if (xml.getChild("intention").getChild("data") != null) {
                                intentionData = xml.getChild("intention").getChild("data").getText();
                            }
                            Intention intention = new Intention(intentionAction, intentionData);
                            widget.setIntention(intention);
                        }
                        widgets.add(widget);
                    }
                }
            }
            // Empty list means a document was loaded but no widget entry is enabled; null below
            // means nothing was loaded.
            return widgets;
        }
        return null;
    }

    /**
     * Does nothing when the device has no vibrator service. From API 26 (O) it uses
     * VibrationEffect.createOneShot with the default amplitude; older versions fall back to the
     * vibrate(long) overload that takes only a duration.
     */
    private void vibrate(long duration) {
        Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }
}
