package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.risk.domain.progress.ReleaseProgress;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.events.ReleaseCreationOrigin;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;

import java.util.Date;
import java.util.List;
import java.util.Set;

import scala.Option;

/**
 * The live releases and templates, each stored whole: phases, tasks, variables, teams, comments
 * and attachment metadata. Methods that read one release throw
 * {@link com.torrotro.deployit.exception.NotFoundException} when there is none with the id,
 * unless they answer with an Option or a boolean.
 */
public interface ReleaseRepository {

    Release findById(String releaseId);

    Release findById(String releaseId, ResolveOptions options);

    /** The release whose calendar has the token; null when none has. */
    Release findByCalendarToken(String token);

    Option<Release> findByFolderIdAndReleaseTitle(String folderId, String title);

    boolean exists(String releaseId);

    boolean isTemplate(String releaseId);

    boolean isWorkflow(String releaseId);

    ReleaseStatus getStatus(String releaseId);

    ReleaseKind getReleaseKind(String releaseId);

    String getTitle(String releaseId);

    /**
     * The full id of a release given by its id or by its name (the last segment of its id).
     *
     * @throws com.torrotro.xlrelease.exception.LogFriendlyNotFoundException when there is no such release
     */
    String getFullId(String idOrName);

    /** The numeric uid of the release. */
    Option<Integer> getUid(String releaseId);

    List<Phase> getPhases(String releaseId);

    Option<ReleaseInformation> getReleaseInformation(String releaseId);

    /** The task counts of each phase of the release. */
    ReleaseProgress getProgress(String releaseId);

    /** When the release is to be archived, when a date was asked for. */
    Option<Date> getCustomArchiveDate(String releaseId);

    void setCustomArchiveDate(String releaseId, Date date);

    /** The releases created by the tasks of the release; a list the caller may change. */
    List<ReleaseBasicDataExt> findSubReleases(String parentReleaseId);

    List<Release> search(ReleaseSearchByParams params);

    /** The id, title, status and dates of the live (or archived) releases the query finds, in its order. */
    List<ReleaseBasicDataExt> findBasicData(ReleaseQuery query, boolean archived);

    /** The tags of the releases and templates, in alphabetical order, at most limitNumber of them. */
    Set<String> getAllTags(int limitNumber);

    /** Stores a new release and gives it its uid; origin is where it came from, or null. */
    Release create(Release release, ReleaseCreationOrigin origin);

    /** Stores the release as updated; original is the release before the change, or null. */
    void update(Release original, Release updated);

    void delete(String releaseId);
}
