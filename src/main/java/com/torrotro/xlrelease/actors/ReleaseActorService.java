package com.torrotro.xlrelease.actors;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.TeamService;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The way every change of a release goes: the changes of one release run one at a time, each in
 * one transaction (committed before the next change of that release starts, unless the caller
 * already runs in a transaction, which it then joins); changes of different releases run side by
 * side.
 */
@Service
public class ReleaseActorService {
    // One lock per release id, kept as long as a change holds it or waits for it.
    private final LoadingCache<String, Lock> releaseLocks = CacheBuilder.newBuilder().weakValues().build(CacheLoader.from(() -> new ReentrantLock()));

    private final TransactionTemplate transaction;
    private final TeamService teamService;

    public ReleaseActorService(@Qualifier("xlrRepositoryTransactionManager") PlatformTransactionManager transactionManager, TeamService teamService) {
        this.transaction = new TransactionTemplate(transactionManager);
        this.teamService = teamService;
    }

    public void updateTeams(String releaseId, List<Team> teams) {
        inRelease(releaseId, () -> teamService.updateTeams(releaseId, teams));
    }

    /** Runs the change of the release that holds the id (a release, or what is in one). */
    private <T> T inRelease(String id, Supplier<T> change) {
        Lock lock = releaseLocks.getUnchecked(Ids.releaseIdFrom(id));
        lock.lock();
        try {
            return transaction.execute(status -> change.get());
        } finally {
            lock.unlock();
        }
    }
}
