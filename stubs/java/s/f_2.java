// Plain stand-in for an R8-merged library type under its obfuscated name; d3.k_2 only holds an array
// of it.
package s;

public class f_2 {
}
