package ru.g4.phch2.factory;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Параметры канала. Менеджер хранит каналы по параметрам, поэтому равны параметры с равными полями
 * одного класса.
 */
@SuppressWarnings("serial")
public abstract class ChannelParameters implements Serializable {

	public abstract String getChannelID();

	/**
	 * @return ключ, под которым менеджер блокирует канал
	 */
	public Object getParameterDescriptor() {
		return getChannelID();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getChannelID();
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null) && (obj.getClass() == getClass()) && EqualsBuilder.reflectionEquals(this, obj);
	}
}
