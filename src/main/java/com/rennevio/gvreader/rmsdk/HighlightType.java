/*
 * Gives each highlight kind the integer id passed to native highlight calls.
 */
package com.rennevio.gvreader.rmsdk;

enum HighlightType {
		NONE(0),
		SELECTION(1),
		ACTIVE(2),
		ANNOTATION(3);
		
		int id;
		HighlightType(int id_) {id = id_;}
		public int getId() {return id;}
	}
