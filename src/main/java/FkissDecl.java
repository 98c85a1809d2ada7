/**
 * FKiSS の宣言
 */
public interface FkissDecl {
}
