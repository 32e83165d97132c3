/*
 * Declares HomeViewModel, an empty class with no members or superclass.
 */
package com.fennofen.rondapp.ui.home

class HomeViewModel
