/*
 * Checks the ActiveAndroid model classes against a database that the setup fills with one channel
 * (remote id 5), one template (id 7) under it, and two assets under that template. The tests look
 * rows up by remote id through similarTo and follow the templates() and assets() joins. They also
 * check that copy and tryToUpgrade keep local state, and that deleteUnused prunes stored rows
 * against a remote list. Tests change and save fixture rows, so each one relies on store() having
 * run first.
 */
package io.kam.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Channel, Template and Asset rows stored, found, joined, upgraded and pruned through the model code. */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

	/**
	 * The fixture rows saved in store(). Tests compare lookups with their local row ids from
	 * getId().
	 */
	private Channel channel;
	private Template template;

	@Before
	public void store() {
		// ActiveAndroid is initialized with the Robolectric application before any save or Select
		// runs. The channel is saved before the template so that the template's reference points
		// at a stored row.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
		channel = new Channel();
		channel.id = 5;
		channel.name = "Hats";
		channel.version = 2;
		channel.save();
		template = new Template();
		template.channel = channel;
		template.id = 7;
		template.version = 1;
		template.save();
		// The two assets differ in sort order, scale and movable flag, so a loaded row can be told
		// apart by its values.
		asset("abc", 2, 1.5f, true);
		asset("def", 1, 1f, false);
	}

	/**
	 * Saves an asset under the fixture template and returns it with its row id set.
	 */
	private Asset asset(String objectId, int sortOrder, float scale, boolean movable) {
		Asset a = new Asset();
		a.template = template;
		a.objectId = objectId;
		a.sort_order = sortOrder;
		a.scale = scale;
		a.is_movable = movable;
		a.save();
		return a;
	}

	/**
	 * A Channel carrying only a remote id, like one built from a server reply. It is never saved.
	 */
	private static Channel remoteChannel(int id) {
		Channel c = new Channel();
		c.id = id;
		return c;
	}

	@Test
	public void savedRowsAreFoundAndLoadedWithTheirReferences() {
		// similarTo finds the stored row with the same remote id. local_version reads -1 on a row
		// whose local version was never set, and remote id 6 has no row, so that lookup gives
		// null.
		Channel stored = Channel.similarTo(remoteChannel(5));
		assertEquals(channel.getId(), stored.getId());
		assertEquals("Hats", stored.name);
		assertEquals(-1, stored.local_version);
		assertNull(Channel.similarTo(remoteChannel(6)));

		List<Template> templates = stored.templates();
		assertEquals(1, templates.size());
		Template t = templates.get(0);
		assertEquals(5, t.channel.id);
		assertEquals(template.getId(), t.getId());

		Template remote = new Template();
		remote.id = 7;
		// The instance similarTo on the channel matches by id among its own templates, with
		// remote.channel still null. The static Template.similarTo needs remote.channel to be a
		// stored row, so an unsaved channel with the same id finds nothing.
		assertEquals(t.getId(), stored.similarTo(remote).getId());
		remote.channel = stored;
		assertEquals(t.getId(), Template.similarTo(remote).getId());
		remote.channel = remoteChannel(5); // never saved, so no row references it
		assertNull(Template.similarTo(remote));

		List<Asset> assets = t.assets();
		assertEquals(2, assets.size());
		// No order of assets is asserted, so the one with objectId "abc" is picked out before
		// t.similarTo finds it again.
		Asset abc = t.similarTo(assets.get(0).objectId.equals("abc") ? assets.get(0) : assets.get(1));
		assertEquals(1.5f, abc.scale, 0f);
		assertTrue(abc.is_movable);
		assertEquals(5, abc.template.channel.id);
		// Asset.similarTo joins the template to match the channel too.
		assertEquals(abc.getId(), Asset.similarTo(abc).getId());
		// Once abc points to a second stored template, id 8, the joined lookup finds no asset row
		// with that objectId under template 8.
		Template other = new Template();
		other.channel = stored;
		other.id = 8;
		other.save();
		abc.template = other;
		assertNull(Asset.similarTo(abc));
	}

	@Test
	public void copyKeepsRowIdAndLocalStateAndTryToUpgradeWaitsForTheWatermark() {
		// The local cover and version are saved first so that copy can be seen keeping them.
		Channel stored = Channel.similarTo(remoteChannel(5));
		stored.local_cover = "cover.png";
		stored.local_version = 2;
		stored.save();

		Channel remote = remoteChannel(5);
		remote.name = "More hats";
		remote.version = 3;
		remote.local_cover = "ignored";
		// copy takes the remote's name and version but keeps the stored row id and the local_
		// fields. local_cover stays "cover.png" although the remote carries "ignored", and the row
		// is marked dirty.
		stored.copy(remote);
		assertEquals("More hats", stored.name);
		assertEquals(3, stored.version);
		assertEquals("cover.png", stored.local_cover);
		assertEquals(2, stored.local_version);
		assertEquals(channel.getId(), stored.getId());
		assertTrue(stored.isDirty());

		// Without watermark_downloaded the upgrade leaves the stored local_version at 2. With the
		// flag set, the reloaded row has version 3 as its local version, keeps the copied name and
		// is no longer dirty.
		stored.tryToUpgrade();
		assertEquals(2, Channel.similarTo(remote).local_version);
		stored.watermark_downloaded = true;
		stored.tryToUpgrade();
		Channel reloaded = Channel.similarTo(remote);
		assertEquals(3, reloaded.local_version);
		assertEquals("More hats", reloaded.name);
		assertFalse(reloaded.isDirty());
		// A single channel row shows that the upgrade saved over the existing row rather than
		// inserting a second one.
		assertEquals(1, new Select().from(Channel.class).execute().size());
	}

	@Test
	public void deleteUnusedRemovesRowsNoRemoteClaims() {
		// The kept asset carries only objectId "abc". After pruning, only the stored "abc" row
		// remains and "def" is deleted.
		Asset keep = new Asset();
		keep.objectId = "abc";
		VersionedModel.deleteUnused(template.assets(), Arrays.asList(keep));
		List<Asset> left = template.assets();
		assertEquals(1, left.size());
		assertEquals("abc", left.get(0).objectId);

		// A null stored list is accepted. A null remote list deletes every stored template in the
		// given list, while the channel row itself remains.
		VersionedModel.deleteUnused(null, null);
		VersionedModel.deleteUnused(channel.templates(), null);
		assertEquals(0, channel.templates().size());
		assertNotNull(Channel.similarTo(channel));
	}
}
