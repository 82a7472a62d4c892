/*
 * Adds the release-level fields that the overview and the full view of a release share on top of
 * PlanItemFullView. It is abstract, so only subclasses such as ReleaseFullView are built. The type
 * parameter P fixes what the phases list holds, which is PhaseFullView in ReleaseFullView. Every
 * field is set on its own through a setter, with no checks between fields.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

/**
 * What the overview and the full view of a release share; P is the view of its phases.
 */
public abstract class ReleaseBaseView<P> extends PlanItemFullView {
    private ReleaseStatus status;
    private ReleaseKind kind;
    /**
     * Two Flag fields sit beside the inherited flagStatus and flagComment; Flag.toItemFlag gives
     * the release's own flag status and Flag.toFlag its real flag status, and whoever fills the
     * view picks which goes where.
     */
    private Flag releaseFlag;
    private Flag flag;
    private boolean archived;
    private EffectiveSecurity security;
    private UserView owner;
    private String currentPhase;
    /**
     * Variables here are a flat map of name to string value, while ReleaseForm takes them as a
     * list of VariableView.
     */
    private Map<String, String> variables;
    /**
     * Has no default list, so phases stays null until setPhases is called.
     */
    private List<P> phases;

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public Flag getReleaseFlag() {
        return releaseFlag;
    }

    public void setReleaseFlag(Flag releaseFlag) {
        this.releaseFlag = releaseFlag;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public EffectiveSecurity getSecurity() {
        return security;
    }

    public void setSecurity(EffectiveSecurity security) {
        this.security = security;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public List<P> getPhases() {
        return phases;
    }

    public void setPhases(List<P> phases) {
        this.phases = phases;
    }
}
