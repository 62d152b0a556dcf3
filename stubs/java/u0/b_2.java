// Plain stand-in for an R8-merged library type under its obfuscated name; d3.k_2 only holds it.
package u0;

public class b_2 {
}
