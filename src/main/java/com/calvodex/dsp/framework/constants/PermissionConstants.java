package com.calvodex.dsp.framework.constants;

public class PermissionConstants {

	/**
	 * The non-zero values are separate bits, so CONTAINER_INHERIT | OBJECT_INHERIT gives 3.
	 */
	public static class InheritanceFlags
	{
		// Child objects do not inherit the ACE.
		// This is the default value.
		public static final Integer NONE = 0;
		// Only child container objects inherit the ACE.
		public static final Integer CONTAINER_INHERIT = 1;
		// Only child leaf objects inherit the ACE.
		public static final Integer OBJECT_INHERIT = 2;
	}

	/**
	 * These follow the same layout: NO_PROPAGATION_INHERIT | INHERIT_ONLY gives 3.
	 */
	public static class PropagationFlags
	{
		// No propagation flags.
		// Values propagate from parent container.
		public static final Integer NONE = 0;
		//Do not propagate ACE to directly descending child objects. 
		public static final Integer NO_PROPAGATION_INHERIT = 1;
		//Do not apply ACE to the object itself.
		public static final Integer INHERIT_ONLY = 2;
	}
}
