/*
 * Lets a type expose its SocialLink attachments as a list.
 */
package de.teldatix.android.eyeguidecf.data.model;

import java.util.List;

public interface HasAttachments {

	List<SocialLink> getAttachments();

}
