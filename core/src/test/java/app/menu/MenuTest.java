/*
 * Checks that Menu still reports itself modified after setVersion, even when a later setFolderId
 * passes 0.
 */
package app.menu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void unchangedFolderIdKeepsEarlierVersionChange() {
		Menu menu = new Menu(null);
		menu.setVersion(7L);
		menu.setFolderId(0L);
		assertTrue(menu.isModified());
	}
}
