/*
 * Finds a group's e-mail address in LDAP. searchForGroupData runs a single-entry search from the
 * configured base, with the group name as the filter's only parameter. getGroupEmail then reads
 * the configured attribute from the entry it finds. Scope, time limit and returned attributes live
 * in one SearchControls object: the setters change it, and each search pushes it onto the
 * template. A missing, ambiguous or failing search is logged and gives an empty result, so
 * getGroupEmail returns null instead of throwing.
 */
package com.torrotro.xlrelease.principaldata;

import java.util.Optional;

import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.util.Assert;

/**
 * Looks up the e-mail address of an LDAP group with a single-entry search.
 */
public class LdapGroupEmailProvider {

    private static final Logger logger = LoggerFactory.getLogger(LdapGroupEmailProvider.class);

    /**
     * Shared by every search this instance runs; the setters change it after construction.
     */
    private final SearchControls searchControls = new SearchControls();

    private final SpringSecurityLdapTemplate template;
    /**
     * Overwritten by the constructor; an empty base searches from the context source's own base
     * name.
     */
    private String searchBase = "";
    private String searchFilter;
    private String groupEmailAttribute;

    /**
     * Wraps the context source in a new template and delegates. A null searchBase fails the
     * delegate's Assert before the length check here can run.
     */
    public LdapGroupEmailProvider(final String searchBase, final String groupSearchFilter, BaseLdapPathContextSource contextSource) {
        this(searchBase, groupSearchFilter, new SpringSecurityLdapTemplate(contextSource));
        if (searchBase.length() == 0) {
            logger.info("SearchBase not set. Searches will be performed from the root: " + contextSource.getBaseLdapName());
        }
    }

    /**
     * Package-private so a ready-made template can be supplied. All three arguments must be
     * non-null.
     */
    LdapGroupEmailProvider(final String searchBase, final String groupSearchFilter, SpringSecurityLdapTemplate template) {
        Assert.notNull(template, "template must not be null.");
        Assert.notNull(groupSearchFilter, "searchFilter must not be null.");
        Assert.notNull(searchBase, "searchBase must not be null (an empty string is acceptable).");
        this.searchFilter = groupSearchFilter;
        this.searchBase = searchBase;
        this.template = template;
        // Makes subtree the default scope until setSearchSubtree(false) is called.
        setSearchSubtree(true);
    }

    public String getGroupEmail(String groupName) {
        return searchForGroupData(groupName)
                .map(data -> {
                    // Until setGroupEmailAttribute is called, the attribute name passed here is
                    // null.
                    return LdapDataHelper.readStringAttribute(groupName, data, groupEmailAttribute);
                })
                .orElse(null);
    }

    Optional<DirContextOperations> searchForGroupData(String groupName) {
        logger.info("Searching for group '{}', with group search {}", groupName, this);
        try {
            // Reapplied before every search, so setter changes made after construction still reach
            // the template.
            template.setSearchControls(searchControls);
            // The group name fills the filter's first placeholder. Finding zero entries or more
            // than one ends in the catch below.
            return Optional.ofNullable(
                    template.searchForSingleEntry(searchBase, searchFilter, new String[]{groupName})
            );
        } catch (IncorrectResultSizeDataAccessException notFound) {
            // An actual size of 0 means nothing matched; a size of, say, 3 means the filter
            // matched three groups.
            if (notFound.getActualSize() == 0) {
                logger.warn("Ldap group '{}' not found with search {} in directory ", groupName, this);
            } else {
                // Search should never return multiple results if properly configured
                logger.warn("Found more({} groups) than a single Ldap group '{}' with search {} in directory",
                        notFound.getActualSize(), groupName, this);
            }
        } catch (Exception e) {
            // Any other failure, such as a connection error or a time-limit breach, is logged and
            // also gives an empty result.
            logger.warn("Unknown Ldap exception", e);
        }
        return Optional.empty();
    }

    /**
     * Sets whether the entire subtree under {@code searchBase} should be searched. Default is {@code true}.
     */
    public void setSearchSubtree(boolean searchSubtree) {
        // true maps to SUBTREE_SCOPE; false maps to ONELEVEL_SCOPE, which searches only the base's
        // direct children.
        searchControls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    }

    /**
     * The time to wait before the search fails.
     * Passed to {@link SearchControls#setTimeLimit(int)}.
     *
     * @param searchTimeLimit the time limit in milliseconds.
     */
    public void setSearchTimeLimit(int searchTimeLimit) {
        // Under JNDI rules, 0 means wait indefinitely.
        searchControls.setTimeLimit(searchTimeLimit);
    }

    /**
     * Sets the group email attribute.
     * Passed to {@link SearchControls#setReturningAttributes(String[])}.
     *
     * @param groupEmailAttribute the attribute to return.
     */
    public void setGroupEmailAttribute(String groupEmailAttribute) {
        this.groupEmailAttribute = groupEmailAttribute;
        // Limits each search to this one attribute, so the entry read in getGroupEmail carries
        // only the e-mail value.
        searchControls.setReturningAttributes(new String[]{this.groupEmailAttribute});
    }

    @Override
    public String toString() {
        // Describes the search settings; the log lines in searchForGroupData print it.
        final StringBuilder sb = new StringBuilder();
        sb.append("[ searchFilter: '").append(searchFilter).append("', ");
        sb.append("searchBase: '").append(searchBase).append("'");
        sb.append(", scope: ").append(searchControls.getSearchScope() == SearchControls.SUBTREE_SCOPE ? "subtree" : "single-level");
        sb.append(", searchTimeLimit: ").append(searchControls.getTimeLimit());
        sb.append(", groupEmailAttribute: ").append(groupEmailAttribute).append(" ]");
        return sb.toString();
    }
}
