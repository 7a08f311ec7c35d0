package com.welvivio.ui;

/**
 * The purchase screen under its older name: the same extras "service_type" and "service_name".
 */
public class BuySubpackageActivity extends GoumaidAcvitity {
}
