// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.props), written for this project.
package umich.ms.datatypes.scan.props;

import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

/** Activation of a precursor: the dissociation method term. */
public class ActivationInfo {
    private ActivationCVTerm activationMethod;

    public ActivationCVTerm getActivationMethod() {
        return activationMethod;
    }

    public void setActivationMethod(ActivationCVTerm activationMethod) {
        this.activationMethod = activationMethod;
    }
}
