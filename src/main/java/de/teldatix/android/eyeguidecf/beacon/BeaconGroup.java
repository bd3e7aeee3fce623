/*
 * Builds a tree of beacon groups from nested configuration maps. Each group keeps its description
 * and actions, and every non-reserved key whose value is a map becomes a child group built
 * recursively. Children keep a link to their parent, so getPath and the scanner's action
 * collection can walk up toward the root.
 */
package de.teldatix.android.eyeguidecf.beacon;

import java.util.HashMap;
import java.util.Map;

public class BeaconGroup {
  private static final class ReservedKeys {
    /**
     * These keys hold the group's own data rather than children, so parseConfig skips them when it
     * looks for nested maps.
     */
    public static final String[] reservedKeys = { "description", "actions" };

    public static boolean isReservedKey(final String key) {
      for (final String reserved : reservedKeys) {
        if (reserved.equals(key)) {
          return true;
        }
      }
      return false;
    }
  }

  private String                  description = null;

  private BeaconAction[]          actions     = null;

  private HashMap<String, BeaconGroup> children = null;

  private final BeaconGroup       parent;

  private final String            key;

  protected BeaconGroup(final BeaconGroup parent, final String key,
      final Map<String, Object> config) {
    this.parent = parent;
    this.key = key;
    parseConfig(config);
  }

  public BeaconGroup(final String key, final Map<String, Object> config) {
    this(null, key, config);
  }

  private void parseConfig(final Map<String, Object> config) {
    description = (String) config.get("description");
    // An "actions" array yields one BeaconAction per element. Without it, a "text" key turns the
    // group's own map into a single action; otherwise actions stays null.
    final Object[] actionsH = (Object[]) config.get("actions");
    if (actionsH != null) {
      actions = new BeaconAction[actionsH.length];
      for (int i = 0; i < actionsH.length; i++) {
        actions[i] = new BeaconAction((Map<String, Object>) actionsH[i]);
      }
    }
    else if (config.containsKey("text")) {
      actions = new BeaconAction[] { new BeaconAction(config) };
    }
    // The map is created even when no child follows, so callers use hasChildren rather than a null
    // check to learn whether any exist.
    children = new HashMap<String, BeaconGroup>();
    for (final Map.Entry<String, Object> pair : config.entrySet()) {
      if (!ReservedKeys.isReservedKey(pair.getKey())
          && pair.getValue() instanceof Map) {
        // The map key is lowercased, but the child keeps the original key. getChild therefore
        // needs the lowercase form, while getKey and getPath keep the configured case.
        children.put(pair.getKey().toLowerCase(), new BeaconGroup(this, pair.getKey(),
            (Map<String, Object>) config.get(pair.getKey())));
      }
    }
  }

  public String getKey() {
    return key;
  }

  /**
   * Prepends each ancestor's key with an underscore. For example, root "U" with child "3" and
   * grandchild "7" gives "U_3_7".
   */
  public String getPath() {
    String result = "";
    BeaconGroup group = this;
    while (group != null) {
      result = group.getKey() + result;
      group = group.getParent();
      if (group != null) {
        result = "_" + result;
      }
    }
    return result;

  }

  public BeaconGroup getParent() {
    return parent;
  }

  public BeaconAction[] getActions() {
    return actions;
  }

  public boolean hasActions() {
    return actions != null && actions.length > 0;
  }

  public Map<String, BeaconGroup> getChildren() {
    return children;
  }

  public BeaconGroup getChild(final String key) {
    return hasChildren() ? children.get(key) : null;
  }

  public boolean hasChildren() {
    return children != null && children.size() > 0;
  }
}
