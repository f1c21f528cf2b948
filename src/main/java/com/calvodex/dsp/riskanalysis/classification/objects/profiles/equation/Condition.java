package com.calvodex.dsp.riskanalysis.classification.objects.profiles.equation;

/**
 * LeftHandSide and RightHandSide declare no members, so the readable data here is name and
 * object_name. All four fields are stored unchecked, nulls included.
 */
public class Condition {
	private LeftHandSide lhs;
	private RightHandSide rhs;
	private String name;
	private String object_name;
	
	/**
	 * @return lhs
	 */
	public LeftHandSide getLhs() {
		return lhs;
	}
	
	/**
	 * @return rhs
	 */
	public RightHandSide getRhs() {
		return rhs;
	}
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return object_name
	 */
	public String getObject_name() {
		return object_name;
	}
	/**
	 * @param lhs
	 */
	public void setLhs(LeftHandSide lhs) {
		this.lhs = lhs;
	}
	/**
	 * @param rhs
	 */
	public void setRhs(RightHandSide rhs) {
		this.rhs = rhs;
	}
	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param object_name
	 */
	public void setObject_name(String object_name) {
		this.object_name = object_name;
	}
	
	/**
	 * All Fields Constructor
	 * @param lhs
	 * @param rhs
	 * @param name
	 * @param object_name
	 */
	public Condition(LeftHandSide lhs, RightHandSide rhs, String name, String object_name) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.name = name;
		this.object_name = object_name;
	}
	
	public Condition() {}
}
