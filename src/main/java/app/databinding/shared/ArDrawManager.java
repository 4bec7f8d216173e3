/*
 * Keeps the shared AR drawing scene in step with per-user undo and redo histories. Each arrow,
 * stroke, link or text node is attached to the Sceneform scene and appended to the DrawHistory of
 * the user who drew it. Clears are stored in those histories as marker nodes. Each history keeps a
 * window from fromIndex to toIndex: drawn nodes inside it are attached and the rest are detached,
 * and a clear in force moves fromIndex past itself. A clear of type "all" or "others" is copied
 * into other users' histories, so the local user's undo and redo also switch those copies off and
 * on.
 */
package app.databinding.shared;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.notification.NotificationEngine;
import app.engine.SessionManager;

import com.google.android.filament.MaterialInstance;
import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.MaterialProperties;
import com.google.ar.sceneform.ux.Arrow;
import com.google.ar.sceneform.ux.Clear;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.DrawingNode;
import com.google.ar.sceneform.ux.Layout;
import com.google.ar.sceneform.ux.Label;
import com.google.ar.sceneform.ux.Link;
import com.google.ar.sceneform.ux.Nodes;
import com.google.ar.sceneform.ux.OnRenderableCreate;
import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector2f;

import org.norlevan.ngn.utils.AppLog;

public class ArDrawManager {
	private Context context;
	private Coordinator coordinator;
	private Scene scene;
	/**
	 * Maps a user id to that user's DrawHistory; an entry is created on that user's first draw,
	 * undo or redo, or when a clear reaches it.
	 */
	private Map drawHistories;
	/**
	 * Records of a user plus a position in that user's node list, added as nodes are recorded and
	 * pruned when undone entries are discarded.
	 */
	private List historyEntries;
	private String localUserId;
	/**
	 * The node most recently passed to addNodes.
	 */
	private Nodes currentNodes;
	private String currentUserId;
	/**
	 * Arrows in creation order; this order sets the label numbers that renumberArrows gives out.
	 */
	private List arrows;
	private ArSceneView arSceneView;

	public ArDrawManager(Context context, Coordinator coordinator, ArSceneView arSceneView) {
		this.context = context;
		this.coordinator = coordinator;
		this.arSceneView = arSceneView;
		this.scene = arSceneView.getScene();
		drawHistories = new HashMap();
		historyEntries = new ArrayList();
		currentUserId = SessionManager.getInstance().getUserId();
		arrows = new ArrayList();
	}

	/**
	 * Redoes one step for drawBy. If the local user's redo lands on an "all" or "others" clear,
	 * that clear's copies in every other history are put back in force too. The check therefore
	 * runs after history.redo() has moved the pointer.
	 */
	public void redo(String drawBy) {
		DrawHistory history = (DrawHistory) drawHistories.get(drawBy);
		if (history == null) {
			history = new DrawHistory(drawBy);
			drawHistories.put(drawBy, history);
		}

		history.redo();
		if (drawBy.equals(localUserId)) {
			Nodes lastNode = history.currentNode();
			if (lastNode != null && lastNode.isClear() && (lastNode.getDrawType().equals("all") || lastNode.getDrawType().equals("others"))) {
				Iterator iterator = drawHistories.keySet().iterator();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (!key.equals(drawBy)) {
						DrawHistory history4Others = (DrawHistory) drawHistories.get(key);
						history4Others.redoClearAll();
					}
				}
			}
		}

	}

	/**
	 * The check runs before history.undo() because it must see the clear that is about to be
	 * undone. Copies in the other histories are switched off first, then this user's pointer steps
	 * back.
	 */
	public void undo(String drawBy) {
		DrawHistory history = (DrawHistory) drawHistories.get(drawBy);
		if (history == null) {
			history = new DrawHistory(drawBy);
			drawHistories.put(drawBy, history);
		}

		if (drawBy.equals(localUserId)) {
			Nodes lastNode = history.currentNode();
			if (lastNode != null && lastNode.isClear() && (lastNode.getDrawType().equals("all") || lastNode.getDrawType().equals("others"))) {
				Iterator iterator = drawHistories.keySet().iterator();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (!key.equals(drawBy)) {
						DrawHistory history4Others = (DrawHistory) drawHistories.get(key);
						history4Others.undoClearAll();
					}
				}
			}
		}

		history.undo();
	}

	/**
	 * Records a clear by user of type "mine", "all" or "others". When the requester is the local
	 * user, ignored clears placed by non-owners are first removed from every other history.
	 */
	public void clear(String user, String drawType) {
		if (localUserId.equals(user)) {
			Iterator histories4Others = drawHistories.keySet().iterator();

			while (histories4Others.hasNext()) {
				String key = (String) histories4Others.next();
				if (!key.equals(user)) {
					DrawHistory history = (DrawHistory) drawHistories.get(key);
					history.removeClearWithTypeAll();
				}
			}
		}

		// For "all" and "others" the local history is created, so the local user also receives the
		// clear marker.
		if (drawHistories.get(localUserId) == null && !drawType.equals("mine")) {
			DrawHistory history = new DrawHistory(localUserId);
			drawHistories.put(localUserId, history);
		}

		Iterator iterator = drawHistories.keySet().iterator();
		// for "mine" only the requesting user's history is touched
		String key = user;
		// With histories for u1 and u2 and clear(u1, "others"), each key is visited once. u2 gets
		// a clear in force, while u1 gets an ignored clear plus a HistoryEntry. For "all" every
		// visited history gets a clear in force.
		do {
			if (iterator.hasNext() && !drawType.equals("mine")) {
				key = (String) iterator.next();
			}

			DrawHistory history = (DrawHistory) drawHistories.get(key);
			if (history != null && (!drawType.equals("others") || drawType.equals("others") && !key.equals(user))) {
				Nodes object = new Clear("clear", coordinator);
				object.setDrawBy(user);
				object.setDrawType(drawType);
				history.addDrawObject(object);
			} else if (history != null && drawType.equals("others") && key.equals(user)) {
				Nodes object = new Clear("clear", coordinator);
				object.setDrawBy(user);
				object.setDrawType(drawType);
				object.setIgnore(true);
				int index = history.addDrawObject(object);
				historyEntries.add(new HistoryEntry(user, index));
			}
		} while (iterator.hasNext() && (drawType.equals("all") || drawType.equals("others")));
	}

	/**
	 * Removes every node of every history from the scene and resets all bookkeeping, including the
	 * arrow list. The iteration runs over a copy of the key set.
	 */
	public void clearAll() {
		Iterator iterator = (new ArrayList(drawHistories.keySet())).iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			DrawHistory history = (DrawHistory) drawHistories.get(key);
			history.clearAll();
		}

		drawHistories.clear();
		historyEntries.clear();
		arrows.clear();
	}

	/**
	 * Appends an already attached node to its author's history. addDrawObject first discards that
	 * author's undone entries beyond the pointer. For the local user, ignored foreign clears in
	 * the other histories are dropped as well.
	 */
	public void addNodes(Nodes nodes) {
		currentNodes = nodes;
		String user = nodes.getDrawBy();
		DrawHistory history = (DrawHistory) drawHistories.get(user);
		if (history == null) {
			history = new DrawHistory(user);
			drawHistories.put(user, history);
		}

		if (localUserId.equals(user)) {
			Iterator nodeObject = drawHistories.keySet().iterator();

			while (nodeObject.hasNext()) {
				String index = (String) nodeObject.next();
				if (!index.equals(nodes.getDrawBy())) {
					DrawHistory history4Others = (DrawHistory) drawHistories.get(index);
					history4Others.removeClearWithTypeAll();
				}
			}
		}

		int index1 = history.addDrawObject(nodes);
		// The stored index comes from indexOf, so it is the node's first position in the list.
		historyEntries.add(new HistoryEntry(user, index1));
	}

	/**
	 * Builds a link node for uri, attaches it at the anchor, then records it under userId.
	 */
	public void createLinkNode(Anchor anchor, String userId, Uri uri) {
		AppLog.log("createARNodeFromLink");
		Nodes object = new Link(context, uri, coordinator);
		object.setDrawBy(userId);
		object.attach(anchor, scene, true);
		addNodes(object);
	}

	/**
	 * Creates an arrow at the hit point tinted with color, gives it a numbered label and records
	 * it. Once the renderable exists, the callback sets baseColorFactor on each material instance
	 * named "Standard" to the color's r, g, b and a.
	 */
	public Nodes addArrow(HitResult hit, String userId, int color) {
		MaterialProperties prop = MaterialProperties.Companion.getDEFAULT();
		prop.setColor(color);
		Arrow arrow = new Arrow(context, prop, coordinator, new OnRenderableCreate() {
			@Override
			public void onCreate(Nodes sender) {
				for (MaterialInstance instance : sender.getRenderableInstance().getFilamentAsset().getMaterialInstances()) {
					if (instance.getName().equals("Standard")) {
						Color baseColor = new Color(color);
						instance.setParameter("baseColorFactor", baseColor.r, baseColor.g, baseColor.b, baseColor.a);
					}
				}

			}

			@Override
			public void onAttachChanged(Nodes nodes) {
				// Ignored arrows leave the list and visible ones are re-added once, then all labels are
				// renumbered from 1.
				if (nodes.isIgnore()) {
					ArDrawManager.this.arrows.remove(nodes);
				} else if (!ArDrawManager.this.arrows.contains(nodes)) {
					ArDrawManager.this.arrows.add((Arrow) nodes);
				}
				renumberArrows();
			}
		});
		// The arrow joins the list before the count, so its label counts it too unless it is
		// already flagged ignored. With two visible arrows already present, the new label reads 3.
		arrows.add(arrow);
		arrow.setDrawBy(userId);
		Label childIndex = new Label(context, R.layout.distance, String.valueOf(countVisibleArrows()), coordinator);
		arrow.setChildIndex(childIndex);
		// Label visibility follows the ENABLE_AR_ARROW_INDEX preference, which defaults to false.
		arrow.setShowLableIndex(NotificationEngine.getInstance().getPreferences().getBoolean("ENABLE_AR_ARROW_INDEX", false));
		arrow.attach(hit, scene, false);
		addNodes(arrow);
		return arrow;
	}

	private int countVisibleArrows() {
		int count = 0;
		for (Iterator iter = arrows.iterator(); iter.hasNext(); ) {
			Arrow aArrow = (Arrow) iter.next();
			if (aArrow.isIgnore()) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * Numbers visible arrows from 1 in list order; ignored arrows and arrows without a label take
	 * no number. Example: a visible, b ignored and c visible gives a=1 and c=2.
	 */
	private void renumberArrows() {
		int index = 1;
		for (Iterator iter = arrows.iterator(); iter.hasNext(); ) {
			Arrow aArrow = (Arrow) iter.next();
			if (aArrow.isIgnore()) {
				continue;
			}
			if (aArrow.getIndex() != null) {
				((Label) aArrow.getIndex()).setText(String.valueOf(index++));
			}
		}
	}

	/**
	 * A line is a shape whose points are added one at a time.
	 */
	public void drawLine(String userId, int color, ArrayList points) {
		drawShape(userId, color, false, points);
	}

	/**
	 * Needs at least two points, each a Vector2f, and the node starts at the first point. With
	 * ignoreFaraway the whole list, first point included, goes to updateAllPoint at once.
	 * Otherwise points 1 to n-1 are added one at a time through extend. The node is recorded only
	 * after it is built, so a null result or any exception leaves no history entry.
	 */
	public void drawShape(String userId, int color, boolean ignoreFaraway, ArrayList points) {
		if (points.size() < 2) {
			return;
		}

		MaterialProperties prop = MaterialProperties.Companion.getDEFAULT();
		prop.setColor(color);

		try {
			DrawingNode drawing = DrawingNode.Companion.create(((Vector2f) points.get(0)).x, ((Vector2f) points.get(0)).y, true, prop, arSceneView, coordinator);
			if (drawing == null) {
				return;
			}
			drawing.setDrawBy(userId);
			if (ignoreFaraway) {
				drawing.updateAllPoint(points);
			} else {
				for (int i = 1; i < points.size(); i++) {
					drawing.extend(((Vector2f) points.get(i)).x, ((Vector2f) points.get(i)).y, ignoreFaraway);
				}
			}
			addNodes(drawing);
		} catch (Exception e) {
			// a drawing that cannot be created is skipped
		}
	}

	/**
	 * Builds a text node from the view_draw_text_ar layout in the given color, attaches it at the
	 * anchor and records it under userId.
	 */
	public void addTextLayout(Anchor anchor, String userId, String text, int color) {
		MaterialProperties prop = MaterialProperties.Companion.getDEFAULT();
		prop.setColor(color);
		Nodes layoutNodes = new Layout(context, R.layout.view_draw_text_ar, text, prop, coordinator);
		layoutNodes.setDrawBy(userId);
		layoutNodes.attach(anchor, scene, false);
		addNodes(layoutNodes);
	}

	/**
	 * Must be set before clear or addNodes is called, since both call equals on this value.
	 */
	public void setLocalUserId(String userId) {
		localUserId = userId;
	}

	/**
	 * Reapplies the ENABLE_AR_ARROW_INDEX preference. Every arrow gets the new show flag, but only
	 * visible arrows that own a label have that label reattached or detached.
	 */
	public void refresh() {
		boolean refreshAll =
				NotificationEngine.getInstance().getPreferences().getBoolean("ENABLE_AR_ARROW_INDEX", false);
		for (Iterator iter = arrows.iterator(); iter.hasNext(); ) {
			Arrow aArrow = (Arrow) iter.next();
			aArrow.setShowLableIndex(refreshAll);

			if (aArrow.isIgnore() || aArrow.getIndex() == null) {
				continue;
			}

			if (refreshAll) {
				aArrow.reAttachChild();
			} else {
				aArrow.detachChild();
			}
		}
	}

	/**
	 * Pairs a user with the position of one of their entries in that user's node list.
	 */
	private class HistoryEntry {
		private String drawBy;
		private int index;

		private HistoryEntry(String drawBy, int drawIndex) {
			this.drawBy = drawBy;
			index = drawIndex;
		}

	}

	/**
	 * Ordered node list of one user, holding their own nodes plus clears copied in from others.
	 * toIndex points at the current, last applied entry, or is -1 when there is none. fromIndex is
	 * the first position after the latest clear in force, or 0 when there is none.
	 */
	private class DrawHistory {
		private String userId;
		private List nodes;
		private int fromIndex;
		private int toIndex;

		private DrawHistory(String userId) {
			this.userId = userId;
			nodes = new ArrayList();
			fromIndex = 0;
			toIndex = -1;
		}

		/**
		 * Appends a node and returns its list position. A clear in force moves fromIndex just past
		 * itself and re-evaluates attachment, so everything drawn before it is detached.
		 */
		private int addDrawObject(Nodes object) {
			Log.e("ar_core", "@addDrawObject userId " + userId + " object.drawBy " + object.getDrawBy());
			increaseToIndex();
			nodes.add(object);
			int result = nodes.indexOf(object);
			if (object.isClear() && !object.isIgnore()) {
				fromIndex = result + 1;
				updateData4ActionClear();
			}

			return result;
		}

		/**
		 * Recomputes fromIndex by scanning back from toIndex for the nearest clear in force.
		 * Example: for [A, B, Clear, C], toIndex 1 finds no clear and gives 0, while toIndex 2
		 * gives 3.
		 */
		private void adjustFromIndex() {
			fromIndex = 0;

			for (int i = toIndex; i >= 0 && i < nodes.size() && nodes.size() > 0; --i) {
				Nodes object = (Nodes) nodes.get(i);
				if (object.isClear() && !object.isIgnore()) {
					fromIndex = i + 1;
					break;
				}
			}

			Log.e("ar_core", "@adjustFromIndex fromIndex = " + fromIndex);
		}

		/**
		 * Removes this user's entries beyond toIndex from the list, the scene and historyEntries;
		 * entries by others stay. toIndex then steps forward at least once, passing foreign
		 * clears. Example: with 3 entries and toIndex 2 nothing is removed and toIndex becomes 3,
		 * the slot the caller's add then fills.
		 */
		private void increaseToIndex() {
			int i;
			if (toIndex < nodes.size() - 1) {
				for (i = nodes.size() - 1; i > toIndex && nodes.size() > 0; --i) {
					if (((Nodes) nodes.get(i)).getDrawBy().equals(userId)) {
						Nodes node = (Nodes) nodes.remove(i);
						node.remove();
						Iterator iterator = historyEntries.iterator();

						while (iterator.hasNext()) {
							HistoryEntry entry = (HistoryEntry) iterator.next();
							if (entry.drawBy.equals(userId) && entry.index == i) {
								historyEntries.remove(entry);
								break;
							}
						}
					}
				}
			}

			Nodes node;
			do {
				++toIndex;
				node = this.currentNode();
			} while (node != null && !node.getDrawBy().equals(userId) && node.isClear());

			Log.e("ar_core", "@increaseToIndex toIndex = " + toIndex);
		}

		public void clearAll() {
			Iterator iterator = nodes.iterator();

			while (iterator.hasNext()) {
				Nodes object = (Nodes) iterator.next();
				object.remove();
			}

			nodes.clear();
			fromIndex = 0;
			toIndex = -1;
		}

		/**
		 * Walks backward and deletes each ignored clear placed by someone other than this
		 * history's user, also removing it from the scene. toIndex is lowered when it sat at or
		 * after the removed slot, so it stays on the same entry. The first HistoryEntry of this
		 * user beyond that slot is lowered by one.
		 */
		public void removeClearWithTypeAll() {
			for (int i = nodes.size() - 1; i >= 0; --i) {
				if (!userId.equals(((Nodes) nodes.get(i)).getDrawBy()) && ((Nodes) nodes.get(i)).isClear() && (((Nodes) nodes.get(i)).isIgnore())) {
					Iterator object = historyEntries.iterator();

					while (object.hasNext()) {
						HistoryEntry item = (HistoryEntry) object.next();
						if (item.drawBy.equals(userId) && item.index > i) {
							item.index = item.index - 1;
							break;
						}
					}

					if (toIndex >= i) {
						--toIndex;
					}

					Nodes object1 = (Nodes) nodes.remove(i);
					object1.remove();
				}
			}

			Log.e("ar_core", "@removeClearWithTypeAll " + toIndex);
		}

		/**
		 * Returns the entry at toIndex, or null when toIndex is -1 or past the end.
		 */
		public Nodes currentNode() {
			return toIndex != -1 && nodes.size() != 0 && toIndex < nodes.size() ? (Nodes) nodes.get(toIndex) : null;
		}

		/**
		 * Steps back one entry: a drawn node is detached at once, while stepping back over a clear
		 * re-evaluates the whole window afterwards. One ignored foreign "all" or "others" clear
		 * just below is also skipped, except at position 0. Example: with [A, B, Clear, C],
		 * fromIndex 3 and toIndex 3, undo detaches C. A second undo reaches toIndex 1, fromIndex
		 * drops to 0, and A and B are attached again.
		 */
		private void undo() {
			Log.e("ar_core", "@undo toIndex = " + toIndex + ", userId = " + this.userId);
			boolean needUpdate = false;
			if (toIndex >= 0 && toIndex < nodes.size()) {
				Nodes object = (Nodes) nodes.get(toIndex);
				if (object.isClear()) {
					needUpdate = true;
				} else {
					object.detach();
				}
			}

			--toIndex;
			if (toIndex < 0) {
				toIndex = -1;
			} else if (((Nodes) nodes.get(toIndex)).isClear() && (((Nodes) nodes.get(toIndex)).getDrawType().equals("all") || ((Nodes) nodes.get(toIndex)).getDrawType().equals("others")) && (((Nodes) nodes.get(toIndex)).isIgnore()) && !((Nodes) nodes.get(toIndex)).getDrawBy().equals(userId) && (toIndex > 0)) {
				--toIndex;
			}

			if (toIndex < fromIndex) {
				adjustFromIndex();
			}

			if (needUpdate) {
				updateData4ActionClear();
			}

		}

		/**
		 * Finds the latest "all" or "others" clear still in force at or before the pointer and
		 * switches it off by flagging it ignored, then recomputes fromIndex. If that clear was the
		 * current entry, the pointer moves back past it. Attachment is re-evaluated even when no
		 * such clear exists.
		 */
		private void undoClearAll() {
			Log.e("ar_core", "@undoClearAll ");
			int index = toIndex;

			while (index >= 0 && index < nodes.size() && nodes.size() > 0) {
				Nodes object = (Nodes) nodes.get(index);
				if (object.isClear() && (object.getDrawType().equals("all") || object.getDrawType().equals("others")) && !object.isIgnore()) {
					object.setIgnore(true);
					adjustFromIndex();
					if (index == toIndex) {
						--toIndex;
					}
					break;
				}

				--index;
			}

			updateData4ActionClear();
		}

		/**
		 * Steps forward one entry, reattaching a drawn node or re-evaluating the window for a
		 * clear. Past the end the pointer stays on the last entry. One ignored foreign "all" or
		 * "others" clear is stepped over unless it is the last entry.
		 */
		private void redo() {
			Log.e("ar_core", "@redo toIndex = " + toIndex);
			boolean needUpdate = false;
			++toIndex;
			if (toIndex >= 0 && toIndex < nodes.size()) {
				Nodes object = (Nodes) nodes.get(toIndex);
				if (object.isClear()) {
					needUpdate = true;
				} else {
					object.reAttach(ArDrawManager.this.scene);
				}
			}

			// With an empty list toIndex ends at -1.
			if (toIndex >= nodes.size()) {
				toIndex = nodes.size() - 1;
			} else if (((Nodes) nodes.get(toIndex)).isClear() && (((Nodes) nodes.get(toIndex)).getDrawType().equals("all") || ((Nodes) nodes.get(toIndex)).getDrawType().equals("others")) && (((Nodes) nodes.get(toIndex)).isIgnore()) && !((Nodes) nodes.get(toIndex)).getDrawBy().equals(userId) && toIndex < nodes.size() - 1) {
				++toIndex;
			}

			Nodes node = currentNode();
			// Landing on a "mine" clear, or on an "all" clear by this user, starts the window just
			// after it.
			if (node != null && node.isClear() && (node.getDrawType().equals("mine") || node.getDrawType().equals("all") && userId.equals(node.getDrawBy()))) {
				fromIndex = toIndex + 1;
			}

			if (needUpdate) {
				updateData4ActionClear();
			}

		}

		/**
		 * Puts the earliest ignored "all" or "others" clear back in force, starts the window after
		 * it, and raises the pointer to it if the pointer was behind.
		 */
		private void redoClearAll() {
			Log.e("ar_core", "@redoClearAll ");
			int i = 0;

			while (i < nodes.size()) {
				Nodes object = (Nodes) nodes.get(i);
				if (object.isClear() && (object.getDrawType().equals("all") || object.getDrawType().equals("others")) && (object.isIgnore())) {
					object.setIgnore(false);
					fromIndex = i + 1;
					if (toIndex < i) {
						toIndex = i;
					}
					break;
				}

				++i;
			}

			updateData4ActionClear();
		}

		private void updateData4ActionClear() {
			Log.e("ar_core", "@updateData4ActionClear fromIndex = " + fromIndex + ", toIndex = " + toIndex + ", userId = " + userId);

			for (int i = 0; i < nodes.size(); ++i) {
				Nodes object = (Nodes) nodes.get(i);
				// Drawn nodes inside fromIndex..toIndex are attached and all others detached, so this
				// fully sets the scene for this user. A clear keeps its ignore flag, which tells
				// whether it is in force.
				if (object.isClear()) {
					continue;
				}
				object.setIgnore(!(i >= fromIndex && i <= toIndex));
				if (i >= fromIndex && i <= toIndex) {
					object.reAttach(ArDrawManager.this.scene);
				} else {
					object.detach();
				}
			}

		}
	}
}
