/*
 * Gives a JMX dynamic MBean whose description is rebuilt on each getMBeanInfo call from the
 * attribute and operation lists a subclass supplies. Its invoke dispatches by reflection to a
 * public no-argument method carrying the operation's name. By default attribute reads fail and
 * writes are refused, so a subclass overrides getAttribute to expose values, and getAttributes
 * collects what getAttribute returns. registerAgent and unregisterAgent add and remove the agent
 * on the platform MBean server under the given object name.
 */
package utils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Base of the JMX agents. Subclasses describe themselves through buildAttributes and
 * buildOperations, and answer through getAttribute and invoke.
 */
public abstract class AgentMX implements DynamicMBean {

	/**
	 * Class name shown in the MBean information and in error texts.
	 */
	protected String dClassName = getClass().getName();

	/**
	 * Registers this agent on the platform MBean server.
	 */
	public void registerAgent(String objName) throws MalformedObjectNameException, InstanceAlreadyExistsException,
													 MBeanRegistrationException, NotCompliantMBeanException {
		// A badly formed name throws MalformedObjectNameException before anything is registered.
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objName));
	}

	/**
	 * Removes this agent from the platform MBean server.
	 */
	public void unregisterAgent(String objName) throws MalformedObjectNameException, InstanceNotFoundException,
													   MBeanRegistrationException {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objName));
	}

	protected MBeanAttributeInfo[] buildAttributes() {
		return new MBeanAttributeInfo[0];
	}

	protected MBeanOperationInfo[] buildOperations() {
		return new MBeanOperationInfo[0];
	}

	public MBeanInfo getMBeanInfo() {
		return new MBeanInfo(dClassName, "Management agent of " + dClassName, buildAttributes(),
							 new MBeanConstructorInfo[0], buildOperations(), new MBeanNotificationInfo[0]);
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Default for an agent with no readable attributes: every name is unknown.
		throw new AttributeNotFoundException("Cannot find " + attribute + " attribute in " + dClassName);
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		// A name that cannot be read is left out, so the list can be shorter than the request; for
		// example, two names with one unknown give one entry.
		for (String name : attributes) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (Exception ex) {
				// an attribute that cannot be read is left out of the list
			}
		}
		return list;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
														 MBeanException, ReflectionException {
		throw new AttributeNotFoundException("Cannot set " + attribute.getName() + " attribute in " + dClassName);
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// Writes are never applied, and the empty list tells the caller that none of the
		// attributes was set.
		return new AttributeList();
	}

	/**
	 * Calls the public method that carries the name of a described operation.
	 */
	public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException,
																						 ReflectionException {
		// Only operations described with an empty signature match here, so an operation listed
		// with parameters falls through to the not-found error even when its name matches.
		for (MBeanOperationInfo operation : getMBeanInfo().getOperations()) {
			if (operation.getName().equals(operationName) && operation.getSignature().length == 0) {
				try {
					Method method = getClass().getMethod(operationName);
					return method.invoke(this);
				} catch (InvocationTargetException ex) {
					Throwable cause = ex.getCause();
					throw new MBeanException(cause instanceof Exception ? (Exception) cause : ex);
				} catch (Exception ex) {
					throw new ReflectionException(ex);
				}
			}
		}
		throw new ReflectionException(new NoSuchMethodException(operationName), "Cannot find the operation "
									  + operationName + " in " + dClassName);
	}
}
