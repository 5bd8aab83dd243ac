import com.galtefen.commons.formulas.Formula;
import com.galtefen.vdoc.core.exceptions.OperationFormulaException;
import com.galtefen.vdp.workflow.classes.FormulaContext;
import com.galtefen.vdp.workflow.classes.FormulaResource;

/**
 * Evaluates the formula given as first argument against the properties given as name=value, each
 * value written as a formula literal: amount=12, name="Dupont", day=[01/02/2020].
 */
public class FormulaExample {

	public static void main(String[] args) {
		FormulaContext context = new FormulaContext();
		FormulaResource resource = new FormulaResource(context);

		try {
			for (int i = 1; i < args.length; i++) {
				int separator = args[i].indexOf('=');
				context.getPropertyValues().put(args[i].substring(0, separator), new Formula(args[i].substring(separator + 1)).execute(resource));
			}

			Formula formula = new Formula(args[0], resource);
			System.out.println("Result: " + formula.execute(resource));
			System.out.println("Dependencies: " + formula.getDependencies());
		} catch (OperationFormulaException e) {
			System.out.println("Error: " + e.getMessage());
		}
	}
}
