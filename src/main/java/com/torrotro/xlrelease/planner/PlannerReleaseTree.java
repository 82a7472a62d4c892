package com.torrotro.xlrelease.planner;

/** The planner items of a release, with the release at the root. */
public class PlannerReleaseTree {

    private final PlannerReleaseItem root;

    private PlannerReleaseTree(PlannerReleaseItem root) {
        this.root = root;
    }

    public static PlannerReleaseTree apply(PlannerReleaseItem root) {
        return new PlannerReleaseTree(root);
    }

    public PlannerReleaseItem root() {
        return root;
    }
}
