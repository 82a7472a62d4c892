package com.torrotro.xlrelease.service;

/** Whether new database credentials were taken, with the message for the user. */
public record DbCredentialsChangeResult(boolean success, String message) {
}
