package com.torrotro.xlrelease.service;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseQuery;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseDateRangeResults;
import com.torrotro.xlrelease.search.ReleaseFullSearchResult;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.ReleaseOverview;
import com.torrotro.xlrelease.views.ReleaseOverviewResultsView;
import com.torrotro.xlrelease.views.TemplateFilters;
import com.torrotro.xlrelease.views.TemplateOverview;
import com.torrotro.xlrelease.views.TemplateOverviewResultsView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import scala.Option;
import scala.jdk.javaapi.OptionConverters;

import static com.torrotro.xlrelease.security.XLReleasePermissions.AUDIT_ALL;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

/**
 * Release and template searches behind the UI and the public API. The matches are looked up by
 * their stored columns, kept when the current user may view them (all of them with the audit
 * permission), and only the page asked for is read. A folder given by a filter takes in its
 * sub-folders; a folder id may be in internal or in view form.
 */
@Service
public class ReleaseSearchService {

    private static final long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE = 100;

    private static final int ALL_LEVELS = Integer.MAX_VALUE;

    /** The metadata key of the summary of the origin template, when asked for. */
    public static final String ORIGIN_TEMPLATE = "originTemplate";

    private static final List<ReleaseStatus> RELEASE_STATUSES = Arrays.stream(ReleaseStatus.values())
            .filter(status -> status != ReleaseStatus.TEMPLATE)
            .toList();

    private final ReleaseRepository releaseRepository;

    @Autowired
    private PermissionChecker permissions;

    @Autowired
    private ArchivingService archivingService;

    @Autowired
    @Lazy
    private InternalMetadataDecoratorService decoratorService;

    @Autowired
    public ReleaseSearchService(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE() {
        return DEFAULT_NUMBER_OF_RELEASES_PER_PAGE;
    }

    public ReleaseSearchResult search(ReleasesFilters filters, Long page, Long perPage) {
        return search(filters, page, perPage, false);
    }

    /** With pageIsOffset, page is the index of the first result rather than a page number. */
    public ReleaseSearchResult search(ReleasesFilters filters, Long page, Long perPage, Boolean pageIsOffset) {
        return search(filters, page == null ? 0 : page, perPage == null ? DEFAULT_NUMBER_OF_RELEASES_PER_PAGE : perPage,
                Boolean.TRUE.equals(pageIsOffset), false, false);
    }

    /**
     * withSecurity decorates the releases with the current user's effective security; with
     * includeOriginTemplateData their metadata carries the summary of the live template they were
     * created from under {@link #ORIGIN_TEMPLATE}.
     */
    public ReleaseSearchResult search(ReleasesFilters filters, long page, long perPage, boolean pageIsOffset, boolean withSecurity,
                                      boolean includeOriginTemplateData) {
        Page asked = new Page(page, perPage, ALL_LEVELS, false);
        List<ReleaseBasicDataExt> found = visible(releaseQuery(filters, ALL_LEVELS), false, null);
        List<Release> releases = read(slice(found, pageIsOffset ? page : asked.offset(), perPage), false, withSecurity);
        if (includeOriginTemplateData) {
            releases.stream().filter(release -> !Ids.isNullId(release.getOriginTemplateId()))
                    .forEach(release -> OptionConverters.toJava(releaseRepository.getReleaseInformation(release.getOriginTemplateId()))
                            .ifPresent(template -> release.get$metadata().put(ORIGIN_TEMPLATE, template)));
        }
        return new ReleaseSearchResult(page, releases);
    }

    /** The releases in the filter's folder down to the depth of the page (1: the folder's own). */
    public ReleaseSearchResult search(ReleasesFilters filters, Page page) {
        return new ReleaseSearchResult(page.page(), read(page(visible(releaseQuery(filters, page.depth()), false, null), page), false, false));
    }

    public ReleaseSearchResult searchTemplates(TemplateFilters filters, Long page, Long perPage, boolean withSecurity) {
        Page asked = new Page(page == null ? 0 : page, perPage == null ? DEFAULT_NUMBER_OF_RELEASES_PER_PAGE : perPage, ALL_LEVELS, false);
        return new ReleaseSearchResult(asked.page(), searchTemplates(filters, asked, withSecurity));
    }

    /** The templates in the filter's folder down to the depth of the page (1: the folder's own). */
    public List<Release> searchTemplates(TemplateFilters filters, Page page, boolean withSecurity) {
        return read(page(visible(templateQuery(filters, page.depth()), false, null), page), false, withSecurity);
    }

    /** The live and the archived releases found, each with its own page. */
    public ReleaseFullSearchResult fullSearch(ReleasesFilters filters, Page currentPage, Page archivePage) {
        ReleaseQuery query = releaseQuery(filters, ALL_LEVELS);
        return new ReleaseFullSearchResult(
                new ReleaseSearchResult(currentPage.page(), read(page(visible(query, false, null), currentPage), false, false)),
                new ReleaseSearchResult(archivePage.page(), read(page(visible(query, true, null), archivePage), true, false)));
    }

    public ReleaseOverviewResultsView releasesOverview(ReleasesFilters filters, long page, long perPage) {
        List<Release> releases = search(filters, page, perPage, false, false, false).getReleases();
        return new ReleaseOverviewResultsView(page, releases.stream().map(ReleaseOverview::new).collect(Collectors.toList()));
    }

    public TemplateOverviewResultsView templatesOverview(TemplateFilters filters, long page, long perPage) {
        List<Release> templates = searchTemplates(filters, page, perPage, false).getReleases();
        return new TemplateOverviewResultsView(page, templates.stream().map(TemplateOverview::new).collect(Collectors.toList()));
    }

    public ReleaseCountResults count(ReleasesFilters filters) {
        List<ReleaseBasicDataExt> found = visible(releaseQuery(filters, ALL_LEVELS), false, null);
        Map<ReleaseStatus, Long> byStatus = found.stream().collect(Collectors.groupingBy(row -> ReleaseStatus.valueOf(row.status()),
                () -> new EnumMap<>(ReleaseStatus.class), Collectors.counting()));
        return new ReleaseCountResults(found.size(), byStatus);
    }

    public ReleaseDateRangeResults getReleaseDateRange(ReleasesFilters filters) {
        List<ReleaseBasicDataExt> found = visible(releaseQuery(filters, ALL_LEVELS), false, null);
        return new ReleaseDateRangeResults(
                found.stream().map(ReleaseBasicDataExt::startDate).filter(Objects::nonNull).min(Date::compareTo).orElse(null),
                found.stream().map(ReleaseBasicDataExt::endDate).filter(Objects::nonNull).max(Date::compareTo).orElse(null));
    }

    /** The templates the current user may view, in the folder (and its sub-folders), whose title contains matchTemplate. */
    public PlanItemSearchResult findAllTemplateIdsAndTitles(long page, Long perPage, Option<String> folderId, Option<String> matchTemplate) {
        return findAllTemplateIdsAndTitles(page, perPage, folderId, null, matchTemplate);
    }

    /** As above, for the templates on which the current user holds the permission. */
    public PlanItemSearchResult findAllTemplateIdsAndTitles(long page, Long perPage, Option<String> folderId, Permission permission,
                                                            Option<String> matchTemplate) {
        Page asked = new Page(page, perPage == null ? DEFAULT_NUMBER_OF_RELEASES_PER_PAGE : perPage, ALL_LEVELS, false);
        TemplateFilters filters = new TemplateFilters(OptionConverters.toJava(folderId).orElse(null), OptionConverters.toJava(matchTemplate).orElse(null),
                null, null);
        List<PlanItemSearchResult.Item> items = page(visible(templateQuery(filters, ALL_LEVELS), false, permission), asked).stream()
                .map(row -> new PlanItemSearchResult.Item(row.id(), row.title()))
                .toList();
        return new PlanItemSearchResult(page, items);
    }

    /** The id and title of the template when the current user may view it; no item otherwise. */
    public PlanItemSearchResult findTemplateTitleById(String templateId) {
        List<PlanItemSearchResult.Item> items = Ids.isNullId(templateId) ? List.of()
                : OptionConverters.toJava(releaseRepository.getReleaseInformation(internalId(templateId))).stream()
                .filter(info -> info.status() == ReleaseStatus.TEMPLATE && canView(VIEW_TEMPLATE, info.id()))
                .map(info -> new PlanItemSearchResult.Item(info.id(), info.title()))
                .toList();
        return new PlanItemSearchResult(0, items);
    }

    /**
     * The releases (not templates) of the given kind whose title contains the text, ignoring case, in the
     * folders down to the given depth below the root; offset and limit select a slice of the results.
     */
    public List<Release> searchReleasesByTitle(String title, ReleaseKind kind, long offset, long limit, int depth) {
        ReleaseQuery query = new ReleaseQuery(Ids.ROOT_FOLDER_ID, depth, RELEASE_STATUSES, kind, title, null, null, null, null);
        return read(slice(visible(query, false, null), Math.max(0, offset), Math.max(0, limit)), false, false);
    }

    /** Whether a live release or template has this name, the last segment of its id. */
    public boolean existsByName(String releaseName) {
        if (Ids.isNullId(releaseName)) {
            return false;
        }
        try {
            releaseRepository.getFullId(releaseName);
            return true;
        } catch (LogFriendlyNotFoundException e) {
            return false;
        }
    }

    private ReleaseQuery releaseQuery(ReleasesFilters filters, int depth) {
        ReleasesFilters given = filters == null ? new ReleasesFilters() : filters;
        Set<ReleaseStatus> statuses = EnumSet.noneOf(ReleaseStatus.class);
        if (given.isPlanned()) {
            statuses.add(ReleaseStatus.PLANNED);
        }
        if (given.isActive()) {
            statuses.addAll(Arrays.asList(ReleaseStatus.ACTIVE_STATUSES));
        }
        if (given.isCompleted()) {
            statuses.add(ReleaseStatus.COMPLETED);
        }
        if (given.isAborted()) {
            statuses.add(ReleaseStatus.ABORTED);
        }
        if (given.getStatuses() != null) {
            given.getStatuses().stream().filter(Objects::nonNull).forEach(statuses::add);
        }
        statuses.remove(ReleaseStatus.TEMPLATE);
        Collection<ReleaseStatus> searched = statuses.isEmpty() ? RELEASE_STATUSES : statuses;
        return new ReleaseQuery(folderId(given.getParentId()), depth, searched, given.getKind(), given.getTitle(), given.getTags(),
                given.getFrom(), given.getTo(), given.getOrderBy());
    }

    private ReleaseQuery templateQuery(TemplateFilters filters, int depth) {
        TemplateFilters given = filters == null ? new TemplateFilters() : filters;
        return new ReleaseQuery(folderId(given.getFolderId()), depth, List.of(ReleaseStatus.TEMPLATE), given.getKind(), given.getTitle(),
                given.getTags(), null, null, null);
    }

    /**
     * What the query finds that the current user may view, or, when a permission is given, holds
     * that permission on.
     */
    private List<ReleaseBasicDataExt> visible(ReleaseQuery query, boolean archived, Permission permission) {
        List<ReleaseBasicDataExt> found = releaseRepository.findBasicData(query, archived);
        if (permission == null ? permissions.hasGlobalPermission(AUDIT_ALL) : permissions.isCurrentUserAdmin()) {
            return found;
        }
        return found.stream()
                .filter(row -> permission == null
                        ? permissions.hasPermission(ReleaseStatus.TEMPLATE.name().equals(row.status()) ? VIEW_TEMPLATE : VIEW_RELEASE, row.id())
                        : permissions.hasPermission(permission, row.id()))
                .toList();
    }

    private boolean canView(Permission view, String id) {
        return permissions.hasGlobalPermission(AUDIT_ALL) || permissions.hasPermission(view, id);
    }

    private List<Release> read(List<ReleaseBasicDataExt> rows, boolean archived, boolean withSecurity) {
        List<Release> releases = rows.stream()
                .map(row -> archived ? archivingService.getRelease(row.id()) : releaseRepository.findById(row.id()))
                .collect(Collectors.toList());
        if (withSecurity) {
            decoratorService.decorate(releases, List.of(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()), new DecoratorsCache(new HashMap<>()));
        }
        return releases;
    }

    private static List<ReleaseBasicDataExt> page(List<ReleaseBasicDataExt> rows, Page page) {
        return page.unpaged() ? rows : slice(rows, page.offset(), page.resultsPerPage());
    }

    private static List<ReleaseBasicDataExt> slice(List<ReleaseBasicDataExt> rows, long offset, long limit) {
        return rows.stream().skip(offset).limit(limit).toList();
    }

    private static String folderId(String folderId) {
        return Ids.isNullId(folderId) ? null : internalId(folderId);
    }

    private static String internalId(String id) {
        return IdType.DOMAIN.convertToInternalId(Ids.normalizeId(id));
    }
}
