/*
 * Turns an XML version-set compare result into a list of Diff entries. Handlers are named after
 * the elements they handle: start methods get attributes and end methods get text. The present-in
 * elements set state, left and right set side, and the href, deleted and deactivated handlers
 * write into the side that side points to. Entries are recorded when left, right or diff ends,
 * depending on state, and getDiffs returns them sorted by path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class VersionSetCompareResultParser extends ReflectiveSAXParser { 
	
	/**
	 * These are values for state. Since state starts at 0, which matches neither value, no Diff is
	 * recorded until a present-in element has started.
	 */
	private final int      ONE_VERSIONSET_ONLY = 1;
	private final int      BOTH_DIFFERENT      = 2;
	private final int      NONE                = 1;
	private final int      LEFT                = 1;
	private final int      RIGHT               = 2;	

	private int            state               = 0;
	private int            side                = 1;	
	    
	/**
	 * These are not reset per entry, so each Diff takes the values from the most recent xcm_path
	 * and object_id elements.
	 */
	private String 			xcmPath; 
	private String 			objectId;
		
	private String        currentLeftHref;
	private String        currentLeftType;
	private String        currentLeftResourceType;
	private boolean        currentLeftDeleted = false;
	private boolean        currentLeftDeactivated = false;
		
	private String        currentRightHref;
	private String        currentRightType;
	private String        currentRightResourceType;
	private boolean        currentRightDeleted = false;
	private boolean        currentRightDeactivated = false;
				
	private String errorMessage = null;
	private List   diffs        = new LinkedList();
  	
	/**
	 * Constructs an instance of <code>VersionSetCompareResultParser</code>.
	 */  
	public VersionSetCompareResultParser() {
	   super(true);
	}

	public void endError_message(String message) {
		errorMessage = message;
	}

	public void endVersionset1(String emptystring) {		
	}
	
	public void endVersionset2(String emptystring) {		
	}

	/**
	 * Both one-set-only elements use the same state. Which set an entry came from shows only in
	 * whether it is recorded when left or right ends.
	 */
	public void startPresent_in_versionset1_only(Attributes emptyattributes) {
		state = ONE_VERSIONSET_ONLY;
	}

	public void startPresent_in_versionset2_only(Attributes emptyattributes) {
			state = ONE_VERSIONSET_ONLY;
	}
	
	public void startPresent_in_both_different(Attributes emptyattributes) {		
		state = BOTH_DIFFERENT;
	}
	
	/**
	 * Clears every left field first, so a left element without href, deleted or deactivated
	 * children does not inherit values from an earlier entry.
	 */
	public void startLeft(Attributes attr) {
		side = LEFT;
		currentLeftHref   = null;
		currentLeftType   = null;
		currentLeftResourceType   = null;
		currentLeftDeleted = false;
		currentLeftDeactivated = false;
		// Attributes are read by position: type is recognized only as the first attribute and
		// resource-type only as the second. With a single attribute, index 1 yields a null name
		// and is skipped.
		if (attr != null) {			
			if (attr.getLocalName(0) != null &&
				attr.getLocalName(0).equals("type")) { //$NON-NLS-1$
				currentLeftType = attr.getValue(0);
			}
			if (attr.getLocalName(1) != null && 
				attr.getLocalName(1).equals("resource-type")) { //$NON-NLS-1$
				currentLeftResourceType = attr.getValue(1);
			}	
		}
	}
	
	/**
	 * In one-set-only state, each left element becomes its own Diff with every right field null or
	 * false. In both-different state nothing is added here, and the values wait for endDiff.
	 */
	public void endLeft(String emptystring) {
		if (state == ONE_VERSIONSET_ONLY) {
			diffs.add(new Diff(xcmPath, 
							   objectId,	 			   			   
							   currentLeftHref, 
							   currentLeftType, 
							   currentLeftResourceType, 
							   currentLeftDeleted, 
							   currentLeftDeactivated, 
							   null, 
							   null,
							   null,
							   false,
							   false));
		}
		side = NONE;
	}
	
	public void startRight(Attributes attr) {		
		side = RIGHT;		
		currentRightHref   = null;
		currentRightType   = null;
		currentRightResourceType   = null;
		currentRightDeleted = false;
		currentRightDeactivated = false;
		if (attr != null) {
			if (attr != null &&
				attr.getLocalName(0) != null &&
				attr.getLocalName(0).equals("type"))  { //$NON-NLS-1$
				currentRightType = attr.getValue(0);
			} 
			if (attr.getLocalName(1) != null && 
				attr.getLocalName(1).equals("resource-type")) { //$NON-NLS-1$
				currentRightResourceType= attr.getValue(1);
			}				
		}
	}
	
	/**
	 * Counterpart of endLeft: records a right-only Diff whose left fields are null or false.
	 */
	public void endRight(String emptystring) {
		if (state == ONE_VERSIONSET_ONLY) {
			diffs.add(new Diff(xcmPath,
							   objectId,
							   null,
							   null,
							   null,
							   false,
							   false,
  							   currentRightHref,
							   currentRightType, 
							   currentRightResourceType, 
							   currentRightDeleted,
							   currentRightDeactivated));
		}
		side = NONE;
	}
	
	/**
	 * Combines both sides into a single Diff once the enclosing element closes, so the left and
	 * right of a present-in-both entry stay together.
	 */
	public void endDiff(String emptystring) {		
		if (state == BOTH_DIFFERENT) {
			diffs.add(new Diff(xcmPath,
							   objectId,
							   currentLeftHref,
  							   currentLeftType, 
							   currentLeftResourceType,
							   currentLeftDeleted,
							   currentLeftDeactivated,
							   currentRightHref,
							   currentRightType,
  							   currentRightResourceType,
							   currentRightDeleted,
							   currentRightDeactivated));
		}
	}
	
	public void endXcm_path(String path) {
		xcmPath = path;
	}
	
	public void endObject_id(String id) {
		objectId = id;
	}
	
	/**
	 * Routes the href to whichever side is open. The deleted and deactivated handlers below follow
	 * the same rule, ignore their text and only set flags.
	 */
	public void endHref(String value) {
		if (side == LEFT) {
			currentLeftHref = value;
		} else if (side == RIGHT) {
			currentRightHref = value;
		}
	}
	
	public void endDeleted(String emptystring) {
		if (side == LEFT) {
			currentLeftDeleted = true;
		} else if (side == RIGHT) {
			currentRightDeleted = true;
		}
	}
	
	public void endDeactivated(String emptystring) {
		if (side == LEFT) {
			currentLeftDeactivated = true;
		} else if (side == RIGHT) {
			currentRightDeactivated = true;
		}		
	}
	
	/**
	 * Sorts the stored list in place on every call, then iterates it. The sort is stable, so
	 * entries with equal paths keep their document order.
	 */
	public Iterator getDiffs() {
		this.sortDiffs(diffs);
		return diffs.iterator();
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	private void sortDiffs(List diffs) {
		// Paths are compared by US-locale collation, not by raw character values.
		final Collator usCollator = Collator.getInstance(Locale.US);
		Comparator c = new Comparator() {
			public int compare(Object o1, Object o2) {
				Diff d1 = (Diff)o1;
				Diff d2 = (Diff)o2;
				String path1 = d1.getXcmPath();
				String path2 = d2.getXcmPath();
				return usCollator.compare(path1,path2);				
			}
		};
		Collections.sort(diffs, c);
	}
	
	public class Diff {
				
		private String xcmPath;
		private String objectId;
		private String leftHref;
		private String leftType;	
	   	private boolean leftDeleted;
		private boolean leftDeactivated;
	    private String leftResourceType;
		private String rightHref;
		private String rightType;
		private boolean rightDeleted;
		private boolean rightDeactivated;
		private String rightResourceType;
		
		public Diff(String xcmPath,
					String objectId,
					String leftHref, 
					String leftType, 
					String leftResourceType, 
					boolean leftDeleted,
					boolean leftDeactivated,
					String rightHref, 
					String rightType,
					String rightResourceType, 
					boolean rightDeleted,
					boolean rightDeactivated) {
			this.xcmPath = xcmPath;		
			// Every hyphen is removed from the object id, so "12-ab-3" is stored as "12ab3", and
			// null stays null.
			this.objectId = objectId != null ? objectId.replaceAll("-","") : null; //$NON-NLS-1$ //$NON-NLS-2$
			this.leftHref = leftHref;
			this.leftType = leftType;	
			this.leftDeleted = leftDeleted;
			this.leftDeactivated = leftDeactivated;
			this.leftResourceType = leftResourceType;						
			this.rightHref = rightHref;
			this.rightType = rightType;			
			this.rightDeleted = rightDeleted;
			this.rightDeactivated = rightDeactivated;
			this.rightResourceType = rightResourceType;			
		}

		public String getXcmPath() {
			return xcmPath;
		}
		
		public String getObjectId() {
			return objectId;
		}
	
		public String getLeftHref() {
			return leftHref;
		}
	
		public String getRightHref() {
			return rightHref;
		}
	
		public String getLeftType() {
			return leftType;
		}
	
		public String getRightType() {
			return rightType;
		}
		
		public String getLeftResourceType() {
			return leftResourceType;
		}
		
		public String getRightResourceType() {
			return rightResourceType;
		}
		
		/**
		 * Prefers the left resource type and falls back to the right one, which is the only one
		 * set for right-only entries.
		 */
		public String getResourceType() {
			if (leftResourceType != null)
				return leftResourceType;		
			else
				return rightResourceType;
		}
	
		public boolean isLeftDeleted() {
			return leftDeleted;
		}
	
		public boolean isLeftDeactivated() {
			return leftDeactivated;
		}
	
		public boolean isRightDeleted() {
			return rightDeleted;
		}
	
		public boolean isRightDeactivated() {
			return rightDeactivated;
		}
		
		/**
		 * A side counts as present only if it has an href and is neither deleted nor deactivated.
		 */
		public boolean hasLeft() {
			return getLeftHref() != null && !isLeftDeleted() && !isLeftDeactivated();
		}
	
		public boolean hasRight() {
			return getRightHref() != null && !isRightDeleted() && !isRightDeactivated();
		}
		
		public String toString() {
			return getXcmPath();
		}
	}	
}
