package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.state.BaseState;

/**
 * publisher state.
 */
public class PublisherState extends BaseState {

}
