/*
 * Wraps another Properties object, passing reads and writes straight to it. Listeners are notified
 * only through setProperty. The proxy's own inherited table is never filled by these overrides,
 * because put, remove, putAll and clear all go to target instead. Listeners are called
 * synchronously, before the new value is stored.
 */
package com.solrirel.etextbooks2.proxy.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesProxy extends Properties {
	private static final long serialVersionUID = -8541933845236972310L;
	
	/**
	 * Receives the key, its previous value from target (null if it was absent) and the value about
	 * to be stored.
	 */
	public static interface PropertyChangeListener {
		void onPropertyChange(String name, String oldValue, String newValue);
	}
	
	/**
	 * All entries live in target; this object only adds change notification on top of it.
	 */
	private final Properties target;
	private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();
	
	public PropertiesProxy(Properties target) {
		this.target = target;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeListeners.add(propertyChangeListener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeListeners.remove(propertyChangeListener);
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread; a listener added
	 * twice is called twice.
	 */
	private void firePropertyChange(String name, String oldValue, String newValue) {
		for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
			propertyChangeListener.onPropertyChange(name, oldValue, newValue);
		}
	}
	
	/**
	 * Lookups go to target, so any defaults target has also apply here.
	 */
	@Override
	public String getProperty(String key) {
		return target.getProperty(key);
	}
	
	@Override
	public String getProperty(String key, String defaultValue) {
		return target.getProperty(key, defaultValue);
	}
	
	@Override
	public void list(PrintStream out) {
		target.list(out);
	}
	
	/**
	 * Returns a copy of target, which is a plain Properties object rather than a proxy, so no
	 * listeners come with it.
	 */
	@Override
	public Object clone() {
		return target.clone();
	}
	
	@Override
	public void list(PrintWriter out) {
		target.list(out);
	}
	
	@Override
	public boolean isEmpty() {
		return target.isEmpty();
	}
	
	@Override
	public int size() {
		return target.size();
	}
	
	@Override
	public Object get(Object key) {
		return target.get(key);
	}
	
	@Override
	public void load(InputStream inStream) throws IOException {
		target.load(inStream);
	}
	
	@Override
	public void load(Reader reader) throws IOException {
		target.load(reader);
	}
	
	@Override
	public boolean containsKey(Object key) {
		return target.containsKey(key);
	}
	
	@Override
	public boolean containsValue(Object value) {
		return target.containsValue(value);
	}
	
	@Override
	public boolean contains(Object value) {
		return target.contains(value);
	}
	
	/**
	 * Writes made through put skip notification, but setProperty also ends up here, because
	 * Properties.setProperty calls put.
	 */
	@Override
	public Object put(Object key, Object value) {
		return target.put(key, value);
	}
	
	@Override
	public void putAll(Map<? extends Object, ? extends Object> toMerge) {
		target.putAll(toMerge);
	}
	
	@Override
	public Enumeration<?> propertyNames() {
		return target.propertyNames();
	}
	
	@Override
	public Set<String> stringPropertyNames() {
		return target.stringPropertyNames();
	}
	
	@Override
	public Object remove(Object key) {
		return target.remove(key);
	}
	
	@Override
	public void store(OutputStream out, String comments) throws IOException {
		target.store(out, comments);
	}
	
	@Override
	public void store(Writer writer, String comments) throws IOException {
		target.store(writer, comments);
	}
	
	@Override
	public void clear() {
		target.clear();
	}
	
	@Override
	public Set<Object> keySet() {
		return target.keySet();
	}
	
	@Override
	public Collection<Object> values() {
		return target.values();
	}
	
	@Override
	public void loadFromXML(InputStream in) throws IOException,
			InvalidPropertiesFormatException {
		target.loadFromXML(in);
	}
	
	@Override
	public Set<java.util.Map.Entry<Object, Object>> entrySet() {
		return target.entrySet();
	}
	
	@Override
	public Enumeration<Object> keys() {
		return target.keys();
	}
	
	@Override
	public Enumeration<Object> elements() {
		return target.elements();
	}
	
	@Override
	public void storeToXML(OutputStream os, String comment) throws IOException {
		target.storeToXML(os, comment);
	}
	
	@Override
	public void storeToXML(OutputStream os, String comment, String encoding)
			throws IOException {
		target.storeToXML(os, comment, encoding);
	}
	
	/**
	 * Equality and hash code are target's, so a proxy compares the same way as the object it
	 * wraps.
	 */
	@Override
	public boolean equals(Object o) {
		return target.equals(o);
	}
	
	@Override
	public int hashCode() {
		return target.hashCode();
	}
	
	@Override
	public String toString() {
		return target.toString();
	}
	
	/**
	 * The old value is read before the store, so listeners see the value as it was before the
	 * change. super.setProperty then stores the new value in target through the overridden put.
	 */
	@Override
	public Object setProperty(String key, String newValue) {
		firePropertyChange(key, getProperty(key, null), newValue);
		return super.setProperty(key, newValue);
	}

}
