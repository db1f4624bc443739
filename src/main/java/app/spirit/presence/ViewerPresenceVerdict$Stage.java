/*
 * Marks whether a viewer presence verdict comes from the Primary or the Second stage.
 */
package app.spirit.presence;

public enum ViewerPresenceVerdict$Stage {
  Primary,
  Second
}
