/*
 * Holds the parsed description of one extension package: its declared actions, events, providers,
 * endorsers and contexts. Callers look up an action or event by type string, and the match is
 * resolved to a ComponentName inside this package, falling back to the extension's own name when
 * the entry names no component. Action intents either target that component directly or, when
 * ExtensionsManager supplies a consumer service class, are wrapped to go through that service with
 * the real target carried in extras. Cloning rebuilds each list and the contexts array with cloned
 * elements, so the copy's collections can be changed without touching the original.
 */
package com.garvivan.extension.library.parser;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.garvivan.extension.manager.ExtensionsManager;

import java.util.LinkedList;
import java.util.List;

public class ExtensionInfo implements Cloneable {

    public String packageName;
    public String name;
    public String type;
    public String label;
    public String description;
    public String disclaimer;
    public String mimetype;
    public String versionName;
    public int versionCode;
    public boolean enabled;
    public EndorsementDocument endorsementDocument;
    public boolean needInitialization;
    public int endorsementResource;

    /**
     * The lists start empty but are public and can be reassigned, which is why clone checks each
     * one for null.
     */
    public List<Action> actions = new LinkedList<>();
    public List<Event> events = new LinkedList<>();
    public List<Provider> providers = new LinkedList<>();
    public List<Endorser> endorsement = new LinkedList<>();
    /**
     * Context here is this package's own type, not android.content.Context; the array stays null
     * until assigned.
     */
    public Context[] contexts;
    private boolean clearAddresses;

    public ExtensionInfo(String packageName) {
        super();

        this.packageName = packageName;
        // New instances count as enabled until something clears the flag.
        this.enabled = true;
    }

    /**
     * Only actions, events and providers are checked; endorsers and contexts do not make an
     * extension non-empty.
     */
    public boolean isEmpty() {
        return actions.isEmpty() && events.isEmpty() && providers.isEmpty();
    }

    /**
     * Returns null when no action has this type or no component name can be resolved; otherwise it
     * builds either a direct or a wrapped intent.
     */
    public Intent getIntentForAction(android.content.Context context, String actionType, String instanceId) {
        Intent intent = null;
        ComponentName componentName = getComponentNameFromAction(actionType, getActionWithType(actionType));
        if (componentName != null) {
            Class extensionConsumerServiceClass = ExtensionsManager.getInstance(context).getExtensionConsumerServiceClass();
            if (extensionConsumerServiceClass == null) {
                // Direct mode: the action type becomes the intent action and the component is set
                // explicitly.
                intent = new Intent(actionType);
                intent.setComponent(componentName);
            }
            else {
                // Wrapped mode: the intent targets the consumer service in the caller's app, and
                // the real package, class, action and MIME type travel as extras for it to unwrap.
                intent = new Intent(context, extensionConsumerServiceClass);
                intent.setAction("ACTION_WRAP");
                intent.putExtra("wrap_package_name", componentName.getPackageName());
                intent.putExtra("wrap_component_name", componentName.getClassName());
                intent.putExtra("wrap_original_action", actionType);
                intent.putExtra("wrap_mimetype", mimetype);
            }

            // Provide a MIME type to service intent
            intent.putExtra("action_extra_mimetype", mimetype);

            // Provide a data URI that identifies the action and instance Id
            String data = "gsma-extension:"+mimetype+"/"+actionType+"/"+(instanceId==null?"":Uri.encode(instanceId))+"/"+SystemClock.elapsedRealtime();
            // The intent type holds the caller's package rather than a MIME type, so the MIME type
            // goes in an extra. Example: mimetype "a/b", action "x", no instanceId and
            // elapsedRealtime 1000 give data "gsma-extension:a/b/x//1000"; the timestamp makes the
            // data URI differ from one call to the next.
            String tag = "package:" + context.getPackageName();
            intent.setDataAndType(Uri.parse(data), tag);
        }
        return intent;
    }

    /**
     * Events are never wrapped and carry no extras; the result is null when no event matches or no
     * name resolves.
     */
    public Intent getIntentForEvent(String eventType) {
        Intent intent = null;

        ComponentName componentName = getComponentNameFromEvent(eventType, getEventWithType(eventType));
        if (componentName != null) {
            intent = new Intent(eventType);
            intent.setComponent(componentName);
        }
        return intent;
    }


    /**
     * Returns the first action in list order whose type matches, or null for a null type or no
     * match.
     */
    public Action getActionWithType(String actionType) {
        if (actionType != null && !actions.isEmpty()) {
            for (Action action: actions) {
                if (actionType.equals(action.type)) {
                    return action;
                }
            }
        }
        return null;
    }

    public Event getEventWithType(String eventType) {
        if (eventType != null && !events.isEmpty()) {
            for (Event event: events) {
                if (eventType.equals(event.type)) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * A null action, for example when the lookup found nothing, yields a null component.
     */
    private ComponentName getComponentNameFromAction(String actionType, Action action) {
        ComponentName componentName = null;
        if (action != null && actionType != null && actionType.equals(action.type)) {
            componentName = getComponentName(action.name);
        }
        return componentName;
    }

    private ComponentName getComponentNameFromEvent(String eventType, Event event) {
        ComponentName componentName = null;
        if (event != null && eventType != null && eventType.equals(event.type)) {
            componentName = getComponentName(event.name);
        }
        return componentName;
    }

    /**
     * A null entry name falls back to the extension's name. Example: package "p", name "Svc",
     * entry name null gives ComponentName("p", "Svc"). If both are null, the result is null.
     */
    private ComponentName getComponentName(String componentName) {
        ComponentName name = null;
        if (componentName == null) {
            if (this.name != null) {
                name = new ComponentName(packageName, this.name);
            }
        }
        else {
            name = new ComponentName(packageName, componentName);
        }
        return name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares all scalar, String and endorsementDocument references; only the
        // collections below are rebuilt.
        ExtensionInfo clone = (ExtensionInfo)super.clone();

        if (actions != null) {
            clone.actions = new LinkedList<>();
            for (Action action : actions) {
                clone.actions.add((Action) action.clone());
            }
        }
        if (events != null) {
            clone.events = new LinkedList<>();
            for (Event event : events) {
                clone.events.add((Event) event.clone());
            }
        }
        if (providers != null) {
            clone.providers = new LinkedList<>();
            for (Provider provider : providers) {
                clone.providers.add((Provider) provider.clone());
            }
        }
        if (endorsement != null) {
            clone.endorsement = new LinkedList<>();
            for (Endorser endorser : endorsement) {
                clone.endorsement.add((Endorser) endorser.clone());
            }
        }
        if (contexts != null) {
            // Each element is cloned, so the copy's contexts are separate objects from the
            // original's.
            clone.contexts = new Context[contexts.length];
            for (int i = 0; i < contexts.length; i++) {
                clone.contexts[i] = (Context) contexts[i].clone();
            }
        }
        return clone;
    }

    public boolean isClearAddresses() {
        return clearAddresses;
    }

    /**
     * Package-private, so only code in this package can change the flag that isClearAddresses
     * reports.
     */
    void setClearAddresses(boolean clearAddresses) {
        this.clearAddresses = clearAddresses;
    }
}
