package ru.calbeto.maximaclient.fragments;

/**
 * Lifecycle states of an order, from Unknown and Created through to Complited or Canceled.
 */
public enum OrderState {
    Unknown,
    Created,
    Leave,
    Wait,
	Running,
	Stop,
	Complited,
    Canceled
}
