/*
 * Holds a saved stop as a name, stop number, integer priority and date; the shorter constructor
 * sets the date to the moment of creation.
 */
package com.ixremex.esperabusmadrid.item;

import java.util.Calendar;
import java.util.Date;

public class Item {
	public Item(String nombre, String numParada, int prioridad) {
		this.nombre = nombre;
		this.numParada = numParada;
		this.prioridad = prioridad;
		date = Calendar.getInstance().getTime();
	}
	public Item(String nombre, String numParada, int prioridad,Date date) {
		this.nombre = nombre;
		this.numParada = numParada;
		this.prioridad = prioridad;
		this.date = date;
	}
	public String nombre;
	public String numParada;
	public int prioridad;
	public Date date;
}
