/*
 * Holds one entity with a method, a method value and a selected flag; the one-argument constructor
 * leaves it unselected with method and value at zero, while the three-argument one marks it
 * selected.
 */
package org.soldaria;

public class DeviceCommand {
	private final MatrixEntity device;
	private boolean selected;
	private int method;
	private int methodValue;

	public DeviceCommand(MatrixEntity device){
		this.device = device;
	}

	public DeviceCommand(MatrixEntity device, int method, int methodValue){
		this.device = device;
		this.selected = true;
		this.method = method;
		this.methodValue = methodValue;
	}

	public MatrixEntity getDevice(){
		return device;
	}

	public boolean getSelected(){
		return selected;
	}

	public int getMethod(){
		return method;
	}

	public int getMethodValue(){
		return methodValue;
	}

	public void setMethod(int method){
		this.method = method;
	}

	public void setMethodValue(int methodValue){
		this.methodValue = methodValue;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}
}
