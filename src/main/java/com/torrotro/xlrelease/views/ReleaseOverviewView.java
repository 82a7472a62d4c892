package com.torrotro.xlrelease.views;

/**
 * A release as the release list shows it, with overviews of its phases and tasks.
 */
public class ReleaseOverviewView extends ReleaseBaseView<PhaseOverviewView> {
}
