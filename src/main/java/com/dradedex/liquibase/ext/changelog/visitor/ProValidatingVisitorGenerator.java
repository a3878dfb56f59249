package com.dradedex.liquibase.ext.changelog.visitor;

import java.util.List;

import liquibase.Scope;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.ValidatingVisitor;
import liquibase.changelog.visitor.ValidatingVisitorGenerator;
import liquibase.license.LicenseServiceUtils;

public class ProValidatingVisitorGenerator implements ValidatingVisitorGenerator {
    @Override
    public int getPriority() {
        // Without a valid Pro license this generator ranks at -1, so another generator is used.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 10;
        }
        return -1;
    }

    @Override
    public ValidatingVisitor generateValidatingVisitor(final List<RanChangeSet> ranChangeSetList) {
        return new ProValidatingVisitor(ranChangeSetList, generateDelegate(ranChangeSetList));
    }

    /**
     * Selects the highest-priority {@link ValidatingVisitorGenerator} that is not this Pro generator
     * and returns the visitor it produces, for the Pro visitor to delegate to. Returns {@code null}
     * when no other generator has a priority above -1.
     */
    private ValidatingVisitor generateDelegate(final List<RanChangeSet> ranChangeSetList) {
        ValidatingVisitorGenerator best = null;
        // Starting at -1 means a generator reporting -1 or less is never picked; on a tie the
        // first one found is kept.
        int bestPriority = -1;
        for (ValidatingVisitorGenerator generator : Scope.getCurrentScope().getServiceLocator()
                .findInstances(ValidatingVisitorGenerator.class)) {
            // Skips itself, and any subclass, so the Pro visitor never delegates to another Pro
            // visitor.
            if (generator instanceof ProValidatingVisitorGenerator) {
                continue;
            }
            int priority = generator.getPriority();
            if (priority > bestPriority) {
                best = generator;
                bestPriority = priority;
            }
        }
        return (best == null) ? null : best.generateValidatingVisitor(ranChangeSetList);
    }
}
