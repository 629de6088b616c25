package com.renvetro.get.common.data.updates.q;

import com.renvetro.get.common.data.notification.PublisherState;

/**
 * Config of a {@link QPublisher}: the subject its tables are published on.
 */
public class QPublisherState extends PublisherState {

	private String subject;

	public String getSubject() {
		return subject;
	}

	@Override
	public String toString() {
		// Only the name and subject are printed.
		return "QPublisherState [name=" + getName() + ", subject=" + subject + "]";
	}
}
