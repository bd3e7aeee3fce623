/*
 * Holds a text filter's key and the current search text, which FilterTextHolder updates as the
 * user types.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

final class TextFilterItem extends BaseEntity {

  final String key;
  String text;

  public TextFilterItem(final String key, final String text) {
    this.key = key;
    this.text = text;
  }


  @Override
  public String getId() {
    return key;
  }

  @Override
  public String getCode() {
    return key;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String getName() {
    // The key is also returned as the name, so the holder's title shows the key itself.
    return key;
  }

  @Override
  public Entity copy() {
    return null;
  }
}
